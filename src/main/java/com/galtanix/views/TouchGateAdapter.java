/*
 * Feeds a RecyclerView one inflated charging-steps card followed by views handed in whole through
 * addView. Each position is its own view type, so onCreateViewHolder maps viewType n to views
 * entry n - 1 and wraps that exact view. The card's holder is kept once bound, so callers can
 * reach its step views.
 */
package com.galtanix.views;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.charginscreen.R;

import java.util.ArrayList;

/**
 * Item 0 is the charging-steps card; each added ad view follows as its own item. The list takes
 * touches only while it holds an ad, so that otherwise a swipe reaches the SlideLayout.
 */
public class TouchGateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<View> views = new ArrayList<>();
    private Holder holder;

    public static class Holder extends RecyclerView.ViewHolder {
        public final ChargingStepView firstItem;
        public final ChargingStepView secondItem;
        public final ChargingStepView thirdItem;
        public final View firstBackground;
        public final View secondBackground;

        Holder(View view) {
            super(view);
            firstItem = (ChargingStepView) view.findViewById(R.id.first_item);
            secondItem = (ChargingStepView) view.findViewById(R.id.second_item);
            thirdItem = (ChargingStepView) view.findViewById(R.id.third_item);
            firstBackground = view.findViewById(R.id.first_background);
            secondBackground = view.findViewById(R.id.second_background);
        }
    }

    /** The card's holder, or null until the card is bound. */
    public final Holder getHolder() {
        return holder;
    }

    public final void addView(View view) {
        // Does not notify the adapter; the caller must signal the change for the view to appear.
        views.add(view);
    }

    public final boolean isTouchEnabled() {
        // True once one ad view is added, giving 2 items.
        return getItemCount() > 1;
    }

    @Override
    public int getItemCount() {
        return views.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type means a holder made for one ad view is never bound
        // at another position.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.charging_steps, parent, false));
        }
        // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(views.get(viewType - 1)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (position == 0) {
            holder = (Holder) viewHolder;
        }
    }
}
