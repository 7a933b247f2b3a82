/*
 * Hosts LockScreenView full screen in a window that shows over the keyguard, and ties the view's
 * work to the activity: resume on onResume, release on onPause. It wraps the listener the view
 * already set on its SlideLayout root, so the view's own unlock handling runs first and the
 * activity finishes after it.
 */
package com.galtanix.components;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.galtanix.views.LockScreenView;
import com.galtanix.views.SlideLayout;

/**
 * Shows the charging lock screen full screen over the keyguard; closes on swipe unlock.
 */
public class LockScreenActivity extends Activity {
    private LockScreenView lockScreenView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        lockScreenView = new LockScreenView(this);
        // The view listens on its SlideLayout root; the activity closes after it has heard the unlock.
        final SlideLayout slideLayout = (SlideLayout) lockScreenView.getChildAt(0);
        final SlideLayout.SlideListener viewListener = slideLayout.slideListener;
        // Must run after LockScreenView's constructor has set slideListener, since the wrapper
        // calls viewListener with no null check.
        slideLayout.slideListener = new SlideLayout.SlideListener() {
            @Override
            public void onSwipeUnlock() {
                viewListener.onSwipeUnlock();
                finish();
            }
        };
        setContentView(lockScreenView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lockScreenView.resume();
    }

    @Override
    protected void onPause() {
        // Runs each time the activity leaves the foreground, not only when it finishes, and before
        // super.onPause.
        lockScreenView.release();
        super.onPause();
    }
}
