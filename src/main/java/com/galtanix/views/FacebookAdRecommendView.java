/*
 * An ad card layout that fills the same inflated children from one of several sources: a Facebook
 * native ad, a Cloudtech native ad or an AdItem model. onFinishInflate must run first to look up
 * the children. The bind and render methods then set texts, load images with Picasso and show the
 * ad container. For Facebook ads they also replace the AdChoicesView beside the ad label, and
 * bindFacebookAd registers the clickable children. setAdClickListener pushes one listener into the
 * FB child views, and the ad each child is given decides whether it forwards clicks. The remaining
 * methods adjust margins, padding and which of the two call-to-action buttons is visible.
 */
package com.galtanix.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.batmobi.Ad;
import com.galtanix.ads.AdPreloader;
import com.galtanix.model.AdItem;
import com.galtanix.util.AnalyticsHelper;
import com.cloudtech.ads.core.CTAdvanceNative;
import com.example.charginscreen.R;
import com.facebook.ads.NativeAd;
import com.facebook.ads.AdChoicesView;

import java.util.ArrayList;
import java.util.List;

public class FacebookAdRecommendView extends FrameLayout {

    private LinearLayout adContainer;

    private FBImageView coverImage;
    private FBImageView iconImage;
    private FBTextView titleView;
    /**
     * descPartOne and descPartTwo hold a long description split in two, while descView holds it
     * whole.
     */
    private FBTextView descView, descPartOne, descPartTwo;
    private FBTextView ctaButton;
    private FBTextView ctaButtonAlt;

    /**
     * The AdChoicesView currently added next to adLabel, kept so that the next Facebook bind can
     * remove it.
     */
    private View adView;

    private TextView adLabel;

    private View.OnClickListener clickListener;

    private Rect bounds = new Rect();

    /**
     * The last Facebook ad passed to a bind or render, which may be null or not loaded;
     * performClick and the button methods read it.
     */
    protected NativeAd ad;

    private Ad batAd;

    public FacebookAdRecommendView(Context context) {
        super(context);
    }

    public FacebookAdRecommendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacebookAdRecommendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FacebookAdRecommendView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The children are looked up only here, and every bind method depends on this having run;
        // a cast throws if an id names a view of another type.
        adContainer = (LinearLayout) findViewById(R.id.ad_container);
        coverImage = (FBImageView) findViewById(R.id.cover_image);
        iconImage = (FBImageView) findViewById(R.id.icon_image);
        titleView = (FBTextView) findViewById(R.id.ad_title);
        descView = (FBTextView) findViewById(R.id.ad_desc);
        ctaButton = (FBTextView) findViewById(R.id.cta_button);
        ctaButtonAlt = (FBTextView) findViewById(R.id.cta_button_alt);
        adLabel = (TextView) findViewById(R.id.ad_label);
        descPartOne = (FBTextView) findViewById(R.id.desc_part_one);
        descPartTwo = (FBTextView) findViewById(R.id.desc_part_two);
    }

    float downX;
    float downY;
    float upX;
    float upY;

    public final void bindFacebookAd(NativeAd fAd, Context context) {
        ad = fAd;

        // When fAd is null or isAdLoaded() is false, nothing is bound, but the ad field has already been
        // replaced.
        if (ad != null && ad.isAdLoaded()) {
            List<View> clickableViews = new ArrayList<>();

            // The cover height is half the screen width minus 20 pixels, so a 1080 px wide screen
            // gives 1080 / 2 - 20 = 520 px; the params are changed in place.
            coverImage.getLayoutParams().height = getContext().getResources().getDisplayMetrics().widthPixels / 2 - 20;

            if (titleView != null) {
                titleView.setText(ad.getAdTitle());
                titleView.setAd(fAd);
            }
            String desc = ad.getAdBody();
            if (descView != null && !TextUtils.isEmpty(desc)) {
                // Line breaks become spaces so the text is measured as a single line.
                desc = desc.replace("\n", " ");
                // A view bound before may have hidden descView and filled the two parts.
                descView.setVisibility(VISIBLE);
                if (descPartOne != null) descPartOne.setText(null);
                if (descPartTwo != null) descPartTwo.setText(null);
                // The available width is the screen width minus the ad_desc_margin dimension, cut
                // to whole pixels by the int cast.
                float maxWidth = (int) (getResources().getDisplayMetrics().widthPixels - getResources().getDimension(R.dimen.ad_desc_margin));

                // Split the description over two views when it is wider than the available space
                float width = descView.getPaint().measureText(desc);
                if (width > maxWidth) {
                    // The split point is the fraction of text that fits, scaled to characters,
                    // minus one: maxWidth 600, width 900 and length 90 give (600 / 900) * 90 - 1 =
                    // 59, so part one takes 59 characters and part two the other 31.
                    int index = (int) ((maxWidth / width) * (desc.length())) - 1;
                    // An index that cannot be used to split, such as a negative one for a very
                    // short text, falls back to showing the whole text in descView.
                    if (index < 0 || index >= desc.length()) {
                        descView.setText(desc);
                        descView.setAd(fAd);
                        clickableViews.add(descView);
                    } else {
                        descView.setVisibility(GONE);

                        String descPart1 = desc.substring(0, index);
                        if (descPartOne != null) {
                            descPartOne.setText(descPart1);
                            descPartOne.setAd(fAd);
                            clickableViews.add(descPartOne);
                        }

                        // Part two starts at the first character that part one leaves out, so no
                        // character is lost or repeated.
                        String descPart2 = desc.substring(index, desc.length());
                        if (descPartTwo != null) {
                            descPartTwo.setText(descPart2);
                            descPartTwo.setAd(fAd);
                            clickableViews.add(descPartTwo);
                        }
                    }
                } else {
                    descView.setText(desc);
                    descView.setAd(fAd);
                    clickableViews.add(descView);
                }

            }

            if (ctaButton != null) {
                // Both buttons get the same text; which one is visible is decided by
                // updateButtonVisibility or showSecondaryButton.
                ctaButton.setText(ad.getAdCallToAction());
                ctaButton.setAd(fAd);
            }

            if (ctaButtonAlt != null) {
                ctaButtonAlt.setText(ad.getAdCallToAction());
                ctaButtonAlt.setAd(fAd);

            }

            if (iconImage != null) {
                // Picasso loads the image asynchronously, and setAd lets the image view forward
                // clicks to the shared listener.
                Picasso.with(getContext()).load(ad.getAdIcon().getUrl()).into(iconImage);
                iconImage.setAd(fAd);
            }

            if (coverImage != null) {
                Picasso.with(getContext()).load(ad.getAdCoverImage().getUrl()).into(coverImage);
                coverImage.setAd(fAd);

            }

            adContainer.setVisibility(VISIBLE);

            // The mark of an ad bound before is replaced, not kept beside the new one.
            ((ViewGroup)adLabel.getParent()).removeView(adView);
            adView = new AdChoicesView(context, ad, true);
            ((ViewGroup)adLabel.getParent()).addView(adView);

            // Both call-to-action buttons are registered whether or not they are visible, and
            // registerViewForInteraction has the SDK treat taps on every listed view as taps on
            // the ad.
            clickableViews.add(titleView);
            clickableViews.add(ctaButtonAlt);
            clickableViews.add(ctaButton);
            clickableViews.add(coverImage);
            clickableViews.add(iconImage);
            ad.registerViewForInteraction(this, clickableViews);
        }
    }

    /**
     * Hides the ad label and sets the container's side margins to zero.
     */
    public final void showAdLayout() {
        adContainer.setVisibility(VISIBLE);
        adLabel.setVisibility(GONE);

        resetContainerMargins();
    }

    /**
     * Fills the same texts and images as bindFacebookAd, but without splitting the description,
     * calling setAd on the children or registering clickable views with the SDK.
     */
    public final void renderFacebookAd(NativeAd fAd, Context context) {
        ad = fAd;
        if (ad != null && ad.isAdLoaded()) {
            coverImage.getLayoutParams().height = getContext().getResources().getDisplayMetrics().widthPixels / 2 - 20;
            titleView.setText(ad.getAdTitle());
            descView.setText(ad.getAdBody());
            ctaButton.setText(ad.getAdCallToAction());
            ctaButtonAlt.setText(ad.getAdCallToAction());

            Picasso.with(getContext()).load(ad.getAdIcon().getUrl()).into(iconImage);
            Picasso.with(getContext()).load(ad.getAdCoverImage().getUrl()).into(coverImage);
            adContainer.setVisibility(VISIBLE);

            // The mark of an ad bound before is replaced, not kept beside the new one.
            ((ViewGroup)adLabel.getParent()).removeView(adView);
            adView = new AdChoicesView(context, ad, true);
            ((ViewGroup)adLabel.getParent()).addView(adView);
        }
    }

    public final void bindCloudtechAd(CTAdvanceNative nativeAd, String adPosition) {
        // A view can have only one parent, so nativeAd is detached from any earlier one before it is
        // used here.
        ViewGroup parent = (ViewGroup) nativeAd.getParent();
        if (parent != null) {
            parent.removeView(nativeAd);
        }

        // Unlike the Facebook path, no setAd is called here, so the FB children forward clicks
        // only if they were given an ad earlier.
        titleView.setText(nativeAd.getTitle());

        Picasso.with(getContext()).load(nativeAd.getIconUrl()).into(iconImage);
        coverImage.getLayoutParams().height = getContext().getResources().getDisplayMetrics().widthPixels / 2 - 20;
        Picasso.with(getContext()).load(nativeAd.getImageUrl()).into(coverImage);
        descView.setText(nativeAd.getDesc());
        ctaButton.setText(nativeAd.getButtonStr());
        ctaButtonAlt.setText(nativeAd.getButtonStr());

        // The SDK receives this whole layout as its ad layout and the container as the click area,
        // and is then told the ad was shown; the analytics event follows.
        nativeAd.addADLayoutToADContainer(this);
        nativeAd.registeADClickArea(adContainer);
        nativeAd.notifySdkAdShowed();

        AnalyticsHelper.logEvent(getContext(), "ad_yeah_sdk_show_para", adPosition);

        adContainer.setVisibility(VISIBLE);
    }

    /**
     * Nothing is bound when item.batAd is null. Compare renderAdModel, which binds unconditionally.
     */
    public final void bindAdModel(AdItem item) {
        // batAd is overwritten even with null; in that case the texts and images of the previous
        // item stay on screen.
        batAd = item.batAd;
        if (batAd != null) {
            coverImage.getLayoutParams().height = getContext().getResources().getDisplayMetrics().widthPixels / 2 - 20;
            titleView.setText(item.name);
            descView.setText(item.description);
            // The call-to-action text is a fixed string resource, not a value taken from the item.
            ctaButton.setText(getResources().getString(R.string.ad_cta_text));
            ctaButtonAlt.setText(getResources().getString(R.string.ad_cta_text));
            // A null or empty URL skips the load, which leaves the previous image in the view.
            if(!TextUtils.isEmpty(item.iconUrl)) {
                Picasso.with(getContext()).load(item.iconUrl).into(iconImage);
            }
            if(!TextUtils.isEmpty(item.imageUrl)) {
                Picasso.with(getContext()).load(item.imageUrl).into(coverImage);
            }
            adContainer.setVisibility(VISIBLE);
        }
    }

    /**
     * Performs the same filling as bindAdModel, but with no batAd check and without storing batAd.
     */
    public final void renderAdModel(AdItem item) {
        coverImage.getLayoutParams().height = getContext().getResources().getDisplayMetrics().widthPixels / 2 - 20;
        titleView.setText(item.name);
        descView.setText(item.description);
        ctaButton.setText(getResources().getString(R.string.ad_cta_text));
        ctaButtonAlt.setText(getResources().getString(R.string.ad_cta_text));
        if(!TextUtils.isEmpty(item.iconUrl)) {
            Picasso.with(getContext()).load(item.iconUrl).into(iconImage);
        }
        if(!TextUtils.isEmpty(item.imageUrl)) {
            Picasso.with(getContext()).load(item.imageUrl).into(coverImage);
        }
        adContainer.setVisibility(VISIBLE);
    }

    /**
     * Sets the top margin on the container's parent, not on the container, whose params must be
     * MarginLayoutParams; the change takes effect on the next layout pass.
     */
    public final void setContainerTopMargin(int margin) {
        if (adContainer != null) {
            ViewGroup parent = (ViewGroup) adContainer.getParent();
            ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) parent.getLayoutParams();
            if (lp != null) {
                lp.topMargin = margin;
            }
        }
    }

    public final void resetContainerMargins() {
        if (adContainer != null) {
            // LayoutParams here is FrameLayout.LayoutParams, so the container's parent must supply
            // params of that type.
            LayoutParams lp = (LayoutParams) adContainer.getLayoutParams();
            lp.leftMargin = 0;
            lp.rightMargin = 0;
        }
    }

    /**
     * Clears the side margins, sets the top margin and replaces only the bottom padding, keeping
     * the other three paddings as they are.
     */
    public final void setContainerMarginsAndPadding(int margin, int padding) {
        if (adContainer != null) {
            LayoutParams lp = (LayoutParams) adContainer.getLayoutParams();
            lp.leftMargin = 0;
            lp.rightMargin = 0;

            lp.topMargin = margin;

            adContainer.setPadding(adContainer.getPaddingLeft(), adContainer.getPaddingTop(),
                    adContainer.getPaddingRight(), padding);
        }
    }

    public final void showContainer() {
        if (adContainer != null) {
            adContainer.setVisibility(VISIBLE);
        }
    }

    /**
     * Hands the alternative button the current ad, so it forwards clicks only if an ad has been
     * bound.
     */
    public final void showSecondaryButton() {
        ctaButton.setVisibility(GONE);
        ctaButtonAlt.setVisibility(VISIBLE);
        ctaButtonAlt.setAd(ad);
    }

    /**
     * The same listener also goes into this layout's own clickListener, which performClick calls.
     */
    public final void setAdClickListener(OnClickListener l) {
        if (ctaButtonAlt != null) ctaButtonAlt.clickListener = l;
        if (ctaButton != null) ctaButton.clickListener = l;
        if (iconImage != null) iconImage.setClickListener(l);
        if (coverImage != null) coverImage.setClickListener(l);
        if (titleView != null) titleView.clickListener = l;
        if (descPartOne != null) descPartOne.clickListener = l;
        if (descPartTwo != null) descPartTwo.clickListener = l;
        clickListener = l;
    }

    /**
     * Any positive alpha shows the main button and hides the alternative; zero or below does the
     * reverse. The button that is shown gets the current ad.
     */
    public final void updateButtonVisibility(int alpha) {
        if (alpha > 0) {
            if (ctaButton != null) {
                ctaButton.setVisibility(View.VISIBLE);
                ctaButton.setAd(ad);
            }
            if (ctaButtonAlt != null) {
                ctaButtonAlt.setVisibility(View.GONE);
            }
        } else {
            if (ctaButton != null) {
                ctaButton.setVisibility(View.GONE);
            }
            if (ctaButtonAlt != null) {
                ctaButtonAlt.setVisibility(View.VISIBLE);
                ctaButtonAlt.setAd(ad);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (action == MotionEvent.ACTION_UP) {
            upX = event.getX();
            upY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // The listener runs first, then a click is reported to AdPreloader when a Facebook ad was
        // last passed in, even one that was not loaded, and finally the normal handling runs.
        if (clickListener != null) {
            clickListener.onClick(this);
        }
        if (ad != null) {
            AdPreloader.getInstance(this.getContext()).onAdClicked();
        }

        return super.performClick();
    }

    /**
     * Copies the right margin into the left one, so a value from setAdLabelRightMargin carries
     * over only if it was set first.
     */
    public final void alignAdLabelStart() {
        if (adLabel != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) adLabel.getLayoutParams();
            lp.gravity = Gravity.START;

            lp.leftMargin = lp.rightMargin;
        }
    }

    public final void setAdLabelRightMargin(int margin) {
        if (adLabel != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) adLabel.getLayoutParams();
            // Only the right margin changes, and the params object is altered in place.
            lp.rightMargin = margin;
        }
    }

}
