/*
 * Drives launchBillingFlow through the bound service. The client reports code 10 at once; the
 * device then starts the payment activity, whose answer comes back as a broadcast that the client
 * turns into the final result. payOnDevice plays the device's part. The dispatcher's launch
 * throttle is reset before each test so that consecutive launches are not refused. Also covers the
 * ProxyBillingActivity path for an older plugin, the subscription centre intents, and how the
 * proxy activity maps results to broadcasts.
 */
package com.xiaomi.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.iap.common.model.BillingResultDispatcher;
import com.iap.common.ui.ProxyBillingActivity;
import com.iap.stubs.StandInDevice;
import com.iap.stubs.StandInPaymentActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PurchaseFlowTest extends StandInTestBase {
    @Before
    public void allowLaunch() {
        // The dispatcher is a singleton that refuses launches too soon after the last one; setting
        // zero allows the next launch whatever earlier tests did.
        BillingResultDispatcher.getInstance().lastLaunchTime = 0;
    }

    private BillingResult launch(String sku) {
        // Only sku and type are set; the flow needs nothing more.
        SkuDetails details = new SkuDetails();
        details.setSku(sku);
        details.setType("inapp");
        return client.launchBillingFlow(activity.get(), BillingFlowParams.newBuilder().setSkuDetails(details).build());
    }

    /** The system starts the payment activity, the provider's page answers, the activity ends. */
    private void payOnDevice() throws Exception {
        // Runs the posted work so the payment activity is started, then answers and destroys it;
        // the result broadcast is delivered on the final idle.
        idle();
        ActivityController<Activity> proxy = StandInDevice.startNext(activity.get());
        StandInDevice.answerPayment(proxy.get());
        proxy.destroy();
        idle();
    }

    @Test
    public void launchReportsTenThenTheUnpaidResult() throws Exception {
        connect();
        assertEquals(0, launch("gem_pack").getResponseCode());
        payOnDevice();
        // Code 10 comes first, from the launch itself, then 1 user canceled, because the payment
        // page answered without a purchase.
        assertEquals(List.of("setup 0 service bind success", "updated 10 show payment dialog", "updated 1 user canceled"), log);
    }

    @Test
    public void aPurchaseSetByTheTestArrivesWithCodeZero() throws Exception {
        connect();
        // Setting a purchase JSON makes the payment page answer with it, giving code 0 and the
        // purchase in the second update; the first update is the code-10 one.
        StandInPaymentActivity.purchase = service.addPurchase("gem_pack", "t9").toString();
        launch("gem_pack");
        payOnDevice();
        assertEquals("updated 0 purchase success", log.get(2));
        assertEquals("t9", updates.get(1).get(0).getPurchaseToken());
        assertEquals(List.of("gem_pack"), updates.get(1).get(0).getSkus());
    }

    @Test
    public void oldPluginAsksTheServiceForPayInfoFirst() throws Exception {
        // At plugin version 112 the client gets pay info from the service and starts
        // ProxyBillingActivity with it in the "payInfo" extra.
        service.pluginVersion = 112;
        connect();
        launch("gem_pack");
        idle();
        Intent started = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(ProxyBillingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("gem_pack", new org.json.JSONObject(started.getStringExtra("payInfo")).getString("sku"));
        // The throttle is reset again; an unknown sku fails in the service with code 4, reported
        // after its own code-10 update.
        allowLaunch();
        launch("unknown");
        idle();
        assertEquals(List.of("setup 0 service bind success", "updated 10 show payment dialog",
                "updated 4 item unavailable: unknown"), log);
    }

    @Test
    public void launchIsThrottledAndNeedsSkuDetails() throws InterruptedException {
        connect();
        // Without sku details the launch is refused with 6.
        assertEquals(6, client.launchBillingFlow(activity.get(), BillingFlowParams.newBuilder().build()).getResponseCode());
        assertEquals(0, launch("gem_pack").getResponseCode());
        // A second launch right after a successful one is throttled with 6; 1.6 s later a launch
        // is accepted again, so the window is at most that long.
        BillingResult again = launch("gem_pack");
        assertEquals(6, again.getResponseCode());
        assertEquals("launch billing too fast, ignore this request", again.getDebugMessage());
        Thread.sleep(1600);
        assertEquals(0, launch("gem_pack").getResponseCode());
    }

    @Test
    public void subscriptionCentreOpensOnlyWhenItResolvesAndWithAToken() {
        // With no subscription centre installed the intent does not resolve and nothing is
        // started.
        client.linkedSubsList(activity.get(), 5, "r");
        assertNull(shadowOf(activity.get()).getNextStartedActivityForResult());
        StandInDevice.installSubscriptionCentre(app);
        // Once the centre is installed, an empty token still keeps the detail page from opening.
        client.linkedSubsDetail(activity.get(), 6, "", "r");
        assertNull(shadowOf(activity.get()).getNextStartedActivityForResult());
        // With a token, the detail page starts for result with the given request code and the
        // flag, token and reserved-data extras.
        client.linkedSubsDetail(activity.get(), 6, "tok", "r");
        ShadowActivity.IntentForResult detail = shadowOf(activity.get()).getNextStartedActivityForResult();
        assertEquals(6, detail.requestCode);
        assertEquals(Arrays.asList("billingClient", "tok", "r"), Arrays.asList(detail.intent.getStringExtra("flag"),
                detail.intent.getStringExtra("purchaseToken"), detail.intent.getStringExtra("reserve_data")));
        client.linkedSubsList(activity.get(), 5, "r");
        ShadowActivity.IntentForResult list = shadowOf(activity.get()).getNextStartedActivityForResult();
        assertEquals(5, list.requestCode);
        assertEquals(app.getPackageName(), list.intent.getStringExtra("packageName"));
    }

    @Test
    public void proxyActivityTurnsEachResultIntoOneBroadcast() {
        // Each ProxyBillingActivity starts payment with request code 100 and sends exactly one
        // broadcast per result. Cancel gives 1, and a payment with a purchase gives 0 with it. A
        // payment without a purchase, an unknown flag and a canceled result with no data all give
        // 9.
        List<String> broadcasts = recordBroadcasts();
        Intent cancel = new Intent().putExtra("backFlag", "cancel");
        Intent paid = new Intent().putExtra("backFlag", "payment").putExtra("purchase", "{\"purchaseToken\":\"p\"}");
        Intent unpaid = new Intent().putExtra("backFlag", "payment");
        Intent unknown = new Intent().putExtra("backFlag", "other");
        for (Intent[] result : new Intent[][] {{cancel}, {paid}, {unpaid}, {unknown}, {null}}) {
            ActivityController<ProxyBillingActivity> proxy = Robolectric.buildActivity(ProxyBillingActivity.class,
                    new Intent().putExtra("packageName", "app")).setup();
            ShadowActivity.IntentForResult request = shadowOf(proxy.get()).getNextStartedActivityForResult();
            assertEquals(100, request.requestCode);
            // Answered results use result code 200; the null case is delivered as RESULT_CANCELED
            // with no intent.
            shadowOf(proxy.get()).receiveResult(request.intent, result[0] == null ? Activity.RESULT_CANCELED : 200, result[0]);
            proxy.destroy();
            idle();
        }
        // checkActivities makes unresolvable starts fail; without a package name the proxy cannot
        // start payment and finishes at once, and its destroy still adds a sixth broadcast, 9.
        shadowOf(app).checkActivities(true);
        ActivityController<ProxyBillingActivity> unstartable = Robolectric.buildActivity(ProxyBillingActivity.class, new Intent()).setup();
        assertTrue(unstartable.get().isFinishing());
        unstartable.destroy();
        idle();
        assertEquals(List.of("1 []", "0 [{\"purchaseToken\":\"p\"}]", "9 []", "9 []", "9 []", "9 []"), broadcasts);
    }
}
