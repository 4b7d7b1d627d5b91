package com.iap.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays the device under Robolectric for the example and the tests: the provider apps (either
 * package) answer the bind intent with a stand-in service and resolve the subscription centre's
 * intents; activities the app starts are started; a payment request is answered by
 * {@link StandInPaymentActivity} and its result handed back.
 */
public final class StandInDevice {
    public static final String[] PROVIDERS = {"com.xiaomi.mipicks", "com.xiaomi.discover"};

    private StandInDevice() {
    }

    public static void installService(Application app, IBinder service) {
        for (String pkg : PROVIDERS) {
            Intent bind = new Intent("com.xiaomi.global.payment.BIND_SERVICE").setPackage(pkg);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(pkg, "BillingService"), service);
        }
    }

    /**
     * Lets the subscription centre's list and detail intents resolve to an activity.
     */
    public static void installSubscriptionCentre(Application app) {
        for (String pkg : PROVIDERS) {
            for (String page : new String[] {"LIST", "DETAIL"}) {
                for (String suffix : new String[] {"", "_DISCOVER"}) {
                    ResolveInfo info = new ResolveInfo();
                    info.activityInfo = new ActivityInfo();
                    info.activityInfo.packageName = pkg;
                    info.activityInfo.name = StandInPaymentActivity.class.getName();
                    Intent intent = new Intent("com.xiaomi.global.payment.MI_SUBSCRIPTION_" + page + suffix).setPackage(pkg);
                    shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
                }
            }
        }
    }

    /**
     * Starts the next activity of this app that {@code from} started, as the system would; null
     * when none.
     */
    public static ActivityController<Activity> startNext(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(type, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The windows added through the activity's window manager that are still attached.
     */
    public static List<View> windows(Activity activity) {
        List<View> attached = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view.isAttachedToWindow()) {
                attached.add(view);
            }
        }
        return attached;
    }

    /**
     * Answers the payment request that {@code requester} started with the stand-in payment page
     * and hands its result back.
     */
    public static void answerPayment(Activity requester) {
        ShadowActivity.IntentForResult request = shadowOf(requester).getNextStartedActivityForResult();
        Activity page = Robolectric.buildActivity(StandInPaymentActivity.class, new Intent(request.intent)).setup().get();
        shadowOf(requester).receiveResult(request.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
