/*
 * Ties the floating ball to one activity's lifecycle once this object is registered with that
 * activity's application. Callbacks arrive for every activity, but only the stored activity,
 * matched by reference, triggers any work. Resuming it tells the floating ball manager that the
 * screen may have changed. Destroying it ends the client's hold on the activity and removes this
 * listener. All other lifecycle events do nothing.
 */
package com.iap.common.model;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iap.common.floating.model.FloatingBallManager;

public final class FloatingLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final IBillingClientImpl client;

    public final Activity activity;

    public FloatingLifecycleCallbacks(IBillingClientImpl client, Activity activity) {
        this.client = client;
        this.activity = activity;
    }

    @Override
    public final void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public final void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public final void onActivityResumed(@NonNull Activity activity) {
        // This is logged for every resumed activity in the application, before the identity check.
        Log.d(client.logTag, "onActivityResumed");
        if (this.activity == activity) {
            FloatingBallManager.SingletonHolder.INSTANCE.onScreenChanged(this.activity);
        }
    }

    @Override
    public final void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public final void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public final void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    /**
     * Floating views are dismissed only when the client supports them. The client's activity
     * reference and showing flag are then cleared. Unregistering means the application no longer
     * holds this callback, or the activity through it.
     */
    @Override
    public final void onActivityDestroyed(@NonNull Activity activity) {
        Log.d(client.logTag, "onActivityDestroyed");
        // The check compares references, so another instance of the same activity class does not
        // trigger cleanup.
        if (activity == this.activity) {
            if (!client.isFloatUnsupported()) {
                FloatingBallManager.SingletonHolder.INSTANCE.dismissAllFloatViews();
            }
            client.activityRef = null;
            client.floatViewEnabled = false;
            // This runs through this.activity, which equals the parameter here, and only after the
            // client fields have been reset.
            this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
}
