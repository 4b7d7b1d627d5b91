/*
 * Handles configuration-change broadcasts for FloatingBallManager. If the manager no longer has an
 * activity, it tears down every floating view and the receiver itself; otherwise the manager
 * decides whether the screen change needs action.
 */
package com.iap.common.floating.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class ConfigChangeReceiver extends BroadcastReceiver {
    public final FloatingBallManager manager;

    public ConfigChangeReceiver(FloatingBallManager m) {
        this.manager = m;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d(manager.TAG, "ChangeReceiver = ");
        Activity activity = manager.getActivity();
        // A null activity means bindActivity was never reached or the weak reference was cleared.
        if (activity == null) {
            manager.dismissAllFloatViews();
        } else {
            manager.onScreenChanged(activity);
        }
    }
}
