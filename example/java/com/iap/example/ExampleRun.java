package com.iap.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.iap.stubs.StandInBillingService;
import com.iap.stubs.StandInDevice;
import com.iap.stubs.StandInWebPages;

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
 * bind intent of either provider app (or, in web mode, the bind is refused and the stand-in web
 * pages answer) and the subscription centre resolves; the example activity runs, the payment
 * activity it starts is started and answered by the stand-in payment page, and the subscription
 * centre's intent is printed. Arguments come from the system property "example.args" (one per
 * line): catalogue file, config file, SKUs, SKU type, token, plugin version, optionally "web".
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("example.args").split("\n");
        StandInBillingService service = new StandInBillingService(args[0], args[1]);
        service.pluginVersion = Integer.parseInt(args[5]);
        Application app = RuntimeEnvironment.getApplication();
        boolean web = args.length > 6 && "web".equals(args[6]);
        if (web) {
            // no provider app: the bind is refused and the library falls back to its web pages
            shadowOf(app).declareActionUnbindable("com.xiaomi.global.payment.BIND_SERVICE");
        } else {
            StandInDevice.installService(app, service);
        }
        StandInWebPages pages = new StandInWebPages(service);
        StandInDevice.installSubscriptionCentre(app);
        Locale.setDefault(Locale.US);
        Intent start = new Intent(app, ExampleActivity.class)
                .putExtra("skus", args[2]).putExtra("skuType", args[3]).putExtra("token", args[4]);
        Activity example = Robolectric.buildActivity(ExampleActivity.class, start).setup().get();
        pages.settle();
        ShadowActivity.IntentForResult centre = shadowOf(example).getNextStartedActivityForResult();
        ActivityController<Activity> payment = StandInDevice.startNext(example);
        if (payment != null) {
            WebView page = StandInWebPages.webViewOf(payment.get());
            if (page == null) {
                StandInDevice.answerPayment(payment.get());
            } else {
                pages.settle(page);
            }
            payment.destroy();
        }
        pages.settle();
        if (centre != null) {
            System.out.println("subscription centre started: " + centre.intent + " extras=" + centre.intent.getExtras()
                    + " requestCode=" + centre.requestCode);
        }
    }
}
