/*
 * Binds an AdItem's name and description to text views found after inflation, and loads its icon
 * url through Picasso into the icon view.
 */
package com.galtanix.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.charginscreen.R;
import com.galtanix.model.AdItem;
import com.squareup.picasso.Picasso;

/**
 * The compact offer view: icon, name and description.
 */
public class MobiAdRecommendView extends LinearLayout {
    private ImageView iconImage;
    private TextView titleView;
    private TextView descView;

    public MobiAdRecommendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconImage = (ImageView) findViewById(R.id.icon_image);
        titleView = (TextView) findViewById(R.id.ad_title);
        descView = (TextView) findViewById(R.id.ad_desc);
    }

    /**
     * Call only after inflation has finished, since the child views are null before
     * onFinishInflate. With an empty icon url, the icon view keeps whatever it showed before.
     */
    public final void bind(AdItem item) {
        titleView.setText(item.name);
        descView.setText(item.description);
        if (!TextUtils.isEmpty(item.iconUrl)) {
            Picasso.with(getContext()).load(item.iconUrl).into(iconImage);
        }
    }
}
