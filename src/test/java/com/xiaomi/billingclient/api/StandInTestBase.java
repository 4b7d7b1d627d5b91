/*
 * Base for the client tests. Before each test it installs a StandInBillingService, built from the
 * catalogue and the config chosen by configFile, as the target of the bind intent. It then sets
 * the US locale, starts a plain activity and builds a BillingClient on it whose purchase listener
 * fills log and updates. Helpers run the main looper after each async call; settle is the hook a
 * subclass replaces when answers arrive another way. After each test the connection is ended and
 * the activity destroyed if still alive.
 */
package com.xiaomi.billingclient.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.iap.stubs.StandInBillingService;
import com.iap.stubs.StandInDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * An app's activity with a BillingClient, and the stand-in service answering the bind intent.
 * Each listener call is logged as "name code message".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
    /**
     * Entries from every listener in call order; tests compare the whole list.
     */
    protected final List<String> log = new ArrayList<>();
    /**
     * One purchase list per purchases-updated call, so its index matches the order of the
     * "updated" entries in log.
     */
    protected final List<List<Purchase>> updates = new ArrayList<>();
    protected Application app;
    protected StandInBillingService service;
    protected ActivityController<Activity> activity;
    protected BillingClient client;

    /**
     * The remote config the stand-in service answers: subscription regions only, no floating ball.
     */
    protected String configFile() {
        return "src/test/resources/regions-config.json";
    }

    @Before
    public void setUpClient() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new service for each test, so added purchases and a changed plugin version never carry
        // over.
        service = new StandInBillingService("example/catalogue.json", configFile());
        StandInDevice.installService(app, service);
        // Set before every test because some tests change the default locale and
        // supportSubscription depends on it.
        Locale.setDefault(Locale.US);
        activity = Robolectric.buildActivity(Activity.class).setup();
        client = BillingClient.newBuilder(activity.get()).setListener((result, purchases) -> {
            log("updated", result);
            updates.add(purchases);
        }).build();
    }

    @After
    public void tearDownClient() {
        client.endConnection();
        // Some tests destroy the activity themselves; the check skips them.
        if (!activity.get().isDestroyed()) {
            activity.destroy();
        }
        // Runs work posted by endConnection and destroy before the next test starts.
        idle();
    }

    protected void log(String name, BillingResult result) {
        log.add(name + " " + result.getResponseCode() + " " + result.getDebugMessage());
    }

    /**
     * Records each payment result broadcast as "code [purchases]".
     */
    protected List<String> recordBroadcasts() {
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -5 marks a broadcast without a code extra; Arrays.toString prints a missing
                // array as "null" and an empty one as "[]".
                broadcasts.add(intent.getIntExtra("code", -5) + " " + Arrays.toString(intent.getStringArrayExtra("purchases")));
            }
        }, new IntentFilter("com.xiaomi.launch.billing.local.broad.action"));
        return broadcasts;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs what is pending until the answers are in.
     */
    protected void settle() {
        // By default one main-looper idle; WebModeTest overrides it to wait for the web pages to
        // answer.
        idle();
    }

    protected void connect() {
        client.startConnection(result -> log("setup", result));
        idle();
    }

    protected List<SkuDetails> querySkus(String type, String... skus) {
        List<SkuDetails> found = new ArrayList<>();
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(type).setSkusList(List.of(skus)).build(),
                (result, list) -> {
                    log("skus", result);
                    found.addAll(list);
                });
        settle();
        return found;
    }
}
