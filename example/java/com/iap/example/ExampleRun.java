package com.iap.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.iap.stubs.StandInBillingService;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the device under Robolectric for the example: the stand-in billing service answers the
 * bind intent of either provider app, then the example activity runs. Arguments come from the
 * system property "example.args" (one per line): catalogue file, config file, SKUs, SKU type,
 * token, plugin version.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("example.args").split("\n");
        StandInBillingService service = new StandInBillingService(args[0], args[1]);
        service.pluginVersion = Integer.parseInt(args[5]);
        Application app = RuntimeEnvironment.getApplication();
        for (String pkg : new String[] {"com.xiaomi.mipicks", "com.xiaomi.discover"}) {
            Intent bind = new Intent("com.xiaomi.global.payment.BIND_SERVICE").setPackage(pkg);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(pkg, "BillingService"), service);
        }
        Locale.setDefault(Locale.US);
        Intent start = new Intent(app, ExampleActivity.class)
                .putExtra("skus", args[2]).putExtra("skuType", args[3]).putExtra("token", args[4]);
        Robolectric.buildActivity(ExampleActivity.class, start).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
