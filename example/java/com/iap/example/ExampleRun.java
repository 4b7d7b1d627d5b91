package com.iap.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.iap.stubs.StandInBillingService;
import com.iap.stubs.StandInDevice;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the device under Robolectric for the example: the stand-in billing service answers the
 * bind intent of either provider app and the subscription centre resolves; the example activity
 * runs, the payment activity it starts is started and answered by the stand-in payment page, and
 * the subscription centre's intent is printed. Arguments come from the system property
 * "example.args" (one per line): catalogue file, config file, SKUs, SKU type, token, plugin
 * version.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("example.args").split("\n");
        StandInBillingService service = new StandInBillingService(args[0], args[1]);
        service.pluginVersion = Integer.parseInt(args[5]);
        Application app = RuntimeEnvironment.getApplication();
        StandInDevice.installService(app, service);
        StandInDevice.installSubscriptionCentre(app);
        Locale.setDefault(Locale.US);
        Intent start = new Intent(app, ExampleActivity.class)
                .putExtra("skus", args[2]).putExtra("skuType", args[3]).putExtra("token", args[4]);
        Activity example = Robolectric.buildActivity(ExampleActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult centre = shadowOf(example).getNextStartedActivityForResult();
        ActivityController<Activity> payment = StandInDevice.startNext(example);
        if (payment != null) {
            StandInDevice.answerPayment(payment.get());
            payment.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (centre != null) {
            System.out.println("subscription centre started: " + centre.intent + " extras=" + centre.intent.getExtras()
                    + " requestCode=" + centre.requestCode);
        }
    }
}
