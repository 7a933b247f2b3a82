package com.batmobi;

import android.content.Context;

/** Stand-in for the Bat ad SDK's load request: a placement and the listener that hears the answer. */
public class BatAdBuild {
    final String placementId;
    final IAdListener listener;

    BatAdBuild(String placementId, IAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public static class Builder {
        private final String placementId;
        private final IAdListener listener;

        public Builder(Context context, String placementId, int adType, IAdListener listener) {
            this.placementId = placementId;
            this.listener = listener;
        }

        /** Every ad held here carries all its creatives, so the size asked for needs no filter. */
        public Builder setCreatives(String size) { return this; }

        public BatAdBuild build() { return new BatAdBuild(placementId, listener); }
    }
}
