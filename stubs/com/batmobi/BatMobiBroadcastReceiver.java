package com.batmobi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Stand-in for the Bat ad SDK's receiver, which the app turns on and off with the SDK: logs what it gets. */
public class BatMobiBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BatmobiLib", "received " + intent.getAction());
    }
}
