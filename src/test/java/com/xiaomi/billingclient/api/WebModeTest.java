/*
 * Covers the path taken when the billing service cannot be bound: the client then works through
 * web pages. H5Bridge loads the message page in its own web view, and StandInWebPages answers the
 * page calls from the same service data. refuseTheBind makes the bind action unbindable, resets
 * the launch throttle and connects before each test; settle is overridden so each query waits for
 * the pages. Later tests drive ClientPaymentWebActivity and ClientExtraWebActivity directly
 * through their JavaScript bridges and check the broadcasts they send.
 */
package com.xiaomi.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.iap.common.constants.ApiConstants;
import com.iap.common.model.BillingResultDispatcher;
import com.iap.common.model.H5Bridge;
import com.iap.common.ui.BottomAlertDialog;
import com.iap.common.ui.ClientExtraWebActivity;
import com.iap.common.ui.ClientPaymentWebActivity;
import com.iap.common.util.PrefsHelper;
import com.iap.common.web.SdkWebView;
import com.iap.stubs.StandInDevice;
import com.iap.stubs.StandInWebPages;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class WebModeTest extends StandInTestBase {
    private StandInWebPages pages;

    @Before
    public void refuseTheBind() throws Exception {
        // Makes the bind fail so the client takes the web path; setup still reports 0 once the
        // message page has loaded.
        shadowOf(app).declareActionUnbindable("com.xiaomi.global.payment.BIND_SERVICE");
        // The pages answer from the same service, so purchases added to it appear in the pages'
        // answers too.
        pages = new StandInWebPages(service);
        BillingResultDispatcher.getInstance().lastLaunchTime = 0;
        client.startConnection(result -> log("setup", result));
        pages.settle();
    }

    @Override
    protected void settle() {
        // pages.settle throws checked exceptions; wrapping them in AssertionError keeps the base
        // helpers' signatures and still fails the test.
        try {
            pages.settle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    private ActivityController<ClientPaymentWebActivity> paymentPage(String sku) {
        Intent intent = new Intent(app, ClientPaymentWebActivity.class).putExtra("sku", sku);
        return Robolectric.buildActivity(ClientPaymentWebActivity.class, intent).setup();
    }

    private static void back(Activity activity) {
        // Calls onKeyDown directly with a down event, then idles so that any finish or dialog it
        // posts has run.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void refusedBindFinishesSetupAfterTheMessagePageLoads() {
        assertEquals(List.of("setup 0 service bind success"), log);
        assertTrue(client.isReady());
        // With the bind refused, the bridge's web view has loaded the message page; ending the
        // connection releases that view.
        assertEquals(ApiConstants.messageUrl, lastUrl(H5Bridge.Holder.INSTANCE.webView));
        client.endConnection();
        assertFalse(client.isReady());
        assertNull(H5Bridge.Holder.INSTANCE.webView);
    }

    @Test
    public void productsAcknowledgeAndConsumeGoThroughThePages() throws Exception {
        // Through the pages only the inapp sku comes back, with its price in micros.
        List<SkuDetails> found = querySkus("inapp", "gem_pack", "vip_monthly");
        assertEquals(1, found.size());
        assertEquals(990000L, found.get(0).getOneTimePurchaseOfferDetails().getPriceAmountMicros());
        service.addPurchase("gem_pack", "t1");
        client.acknowledgePurchase("t1", result -> log("ack", result));
        pages.settle();
        client.consumeAsync("t1", (result, token) -> log.add("consume " + result.getResponseCode() + " [" + token + "]"));
        pages.settle();
        // A second consume of the already consumed token gets 8 and an empty token.
        client.consumeAsync("t1", (result, token) -> log.add("consume " + result.getResponseCode() + " [" + token + "]"));
        pages.settle();
        assertEquals(List.of("setup 0 service bind success", "skus 0 query sku success",
                "ack 0 acknowledge purchase success", "consume 0 [t1]", "consume 8 []"), log);
    }

    @Test
    public void purchasesAskThePageOnlyForRecentOrdersOfThisApp() throws Exception {
        // Before any order is stored, the query loads the message page and answers with no
        // purchases.
        client.queryPurchasesAsync("inapp", (result, list) -> log.add("purchases " + list.size()));
        idle();
        assertEquals(ApiConstants.messageUrl, lastUrl(H5Bridge.Holder.INSTANCE.webView));
        long now = System.currentTimeMillis();
        // Stored unknown orders: one 5 days old for this app and one current for another app;
        // saveUnknownOrder adds a current one for this app.
        JSONArray orders = new JSONArray()
                .put(new JSONObject().put("orderId", "order-old").put("orderTime", now - 5L * 24 * 3600 * 1000).put("pkg", app.getPackageName()))
                .put(new JSONObject().put("orderId", "order-t2").put("orderTime", now).put("pkg", "other.app"));
        PrefsHelper.saveValue(app, "unknown_orders", orders.toString());
        SdkWebView.saveUnknownOrder(app, "order-t1");
        service.addPurchase("gem_pack", "t1");
        service.addPurchase("gem_pack", "t2");
        client.queryPurchasesAsync("inapp", (result, list) -> log.add("purchases " + list.get(0).getPurchaseToken()));
        pages.settle();
        // Only t1 comes back, though t2 is held too, because only order-t1 is a recent order of
        // this app. The 5-day-old record is dropped from storage, while the other-app record and
        // the current one are kept.
        assertEquals(List.of("setup 0 service bind success", "purchases 0", "purchases t1"), log);
        String kept = PrefsHelper.readValue(app, "unknown_orders");
        assertFalse(kept.contains("order-old"));
        assertTrue(kept.contains("order-t2") && kept.contains("order-t1"));
    }

    @Test
    public void webPaymentReportsTheUnpaidResultThenAPurchase() throws Exception {
        SkuDetails gem = querySkus("inapp", "gem_pack").get(0);
        // Two rounds: a null purchase makes the page answer unpaid (1 user canceled), then a real
        // purchase gives 0; the throttle is reset in each round.
        for (String purchase : new String[] {null, service.addPurchase("gem_pack", "t5").toString()}) {
            BillingResultDispatcher.getInstance().lastLaunchTime = 0;
            pages.purchase = purchase;
            client.launchBillingFlow(activity.get(), BillingFlowParams.newBuilder().setSkuDetails(gem).build());
            ActivityController<Activity> payment = StandInDevice.startNext(activity.get());
            pages.settle(StandInWebPages.webViewOf(payment.get()));
            payment.destroy();
            idle();
        }
        assertEquals(List.of("setup 0 service bind success", "skus 0 query sku success", "updated 10 show payment dialog",
                "updated 1 user canceled", "updated 10 show payment dialog", "updated 0 purchase success"), log);
        // Index 3 is the purchase update, after the two code-10 updates and the cancel.
        assertEquals("t5", updates.get(3).get(0).getPurchaseToken());
    }

    @Test
    public void paymentPageShowsInfoWhenBothAreReadyAndCancelsOnlyThen() throws Exception {
        List<String> broadcasts = recordBroadcasts();
        ActivityController<ClientPaymentWebActivity> controller = paymentPage("gem_pack");
        ClientPaymentWebActivity page = controller.get();
        // Back is ignored while the pages are not ready, so the page does not finish.
        back(page);
        assertFalse(page.isFinishing());
        // The page stays invisible until both the bridge's web view and its own have been served;
        // it then shows and receives the payment info through a javascript URL.
        pages.serve(H5Bridge.Holder.INSTANCE.webView);
        idle();
        assertEquals(View.INVISIBLE, page.webView.getVisibility());
        pages.serve(page.webView);
        idle();
        assertEquals(View.VISIBLE, page.webView.getVisibility());
        assertTrue(lastUrl(page.webView).startsWith("javascript:window.paymentInfo("));
        // Once the page is shown, back finishes it, and its destroy broadcasts a single cancel
        // with code 1.
        back(page);
        assertTrue(page.isFinishing());
        controller.destroy();
        idle();
        assertEquals(List.of("1 []"), broadcasts);
    }

    @Test
    public void bridgeFailureShowsTheErrorAndCloseCancels() throws Exception {
        List<String> broadcasts = recordBroadcasts();
        // An unknown sku makes the bridge fail; the page shows the error and a close button, and
        // close cancels with 1.
        ClientPaymentWebActivity page = paymentPage("nope").get();
        pages.settle();
        assertEquals("item unavailable: nope", page.tipText.getText().toString());
        assertEquals(View.VISIBLE, page.closeButton.getVisibility());
        page.closeButton.performClick();
        idle();
        assertEquals(List.of("1 []"), broadcasts);
    }

    @Test
    public void unknownResultIsStoredAndLeavingWithoutResultSendsNine() throws Exception {
        List<String> broadcasts = recordBroadcasts();
        // The page's JS bridge reports result "1" with an order id; the page then finishes and
        // stores the order with this app's package, and leaving sends 9.
        ClientPaymentWebActivity page = paymentPage("gem_pack").get();
        ((SdkWebView.JsBridge) shadowOf(page.webView).getJavascriptInterface(SdkWebView.JS_NAME)).paymentResult("1", "order-9");
        idle();
        assertTrue(page.isFinishing());
        JSONObject stored = new JSONArray(PrefsHelper.readValue(app, "unknown_orders")).getJSONObject(0);
        assertEquals("order-9", stored.getString("orderId"));
        assertEquals(app.getPackageName(), stored.getString("pkg"));
        // A page destroyed without ever getting a result also sends 9.
        paymentPage("gem_pack").destroy();
        idle();
        assertEquals(List.of("9 []", "9 []"), broadcasts);
    }

    @Test
    public void bindPageReturnsItsInfoOrTheRetainDialogsLeave() throws Exception {
        // openBindPage starts ClientExtraWebActivity for result 100 with the given URL. For type
        // 1, back shows a retain dialog whose cancel button finishes the page. For type 2,
        // bindResult finishes it with the card info, which the payment page passes to its web view
        // through sendBindInfo.
        ClientPaymentWebActivity payment = paymentPage("gem_pack").get();
        SdkWebView.JsBridge paymentBridge = (SdkWebView.JsBridge) shadowOf(payment.webView).getJavascriptInterface(SdkWebView.JS_NAME);
        for (String type : new String[] {"1", "2"}) {
            paymentBridge.openBindPage("https://bind.example/" + type, type);
            idle();
            ShadowActivity.IntentForResult request = shadowOf(payment).getNextStartedActivityForResult();
            assertEquals(100, request.requestCode);
            ClientExtraWebActivity bind = Robolectric.buildActivity(ClientExtraWebActivity.class,
                    new Intent(request.intent)).setup().get();
            assertEquals("https://bind.example/" + type, lastUrl(bind.webView));
            if (type.equals("1")) {
                back(bind);
                BottomAlertDialog dialog = (BottomAlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                dialog.cancelButton.performClick();
            } else {
                ((SdkWebView.JsBridge) shadowOf(bind.webView).getJavascriptInterface(SdkWebView.JS_NAME)).bindResult("card-1");
                idle();
            }
            assertTrue(bind.isFinishing());
            // Hands the bind page's result code and intent to the payment activity, as the system
            // would on return.
            shadowOf(payment).receiveResult(request.intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        }
        assertEquals("javascript:window.sendBindInfo(\"card-1\")", lastUrl(payment.webView));
    }
}
