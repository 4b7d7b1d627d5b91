/*
 * Robolectric tests of the JSON parsing behind bridge replies, product and purchase answers and
 * floating popups. Replies to JsonParser.parseResponse are recorded as text in answers. The
 * dispatcher tests install a capturing listener on the shared BillingResultDispatcher, call its
 * handler, then drain the main looper before reading result and the list. Popup parsing is checked
 * field by field, including the null it returns for empty input.
 */
package com.iap.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.iap.common.apiHelper.ISkuDetails;
import com.iap.common.floating.model.FloatingConfig;
import com.iap.common.listener.ResultListener;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android classes the code uses, including org.json, Looper and the
 * main-thread queue.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonParsingTest {
    private final List<String> answers = new ArrayList<>();
    /**
     * Each answer becomes one string such as "fail 7 refused", so a single list comparison checks
     * both content and order.
     */
    private final ResultListener listener = new ResultListener() {
        @Override public void onSuccess(String response) { answers.add("ok " + response); }
        @Override public void onFailure(int errorCode, String errorMessage) { answers.add("fail " + errorCode + " " + errorMessage); }
    };
    /**
     * The dispatcher is a singleton, so each helper overwrites its listener field before calling
     * the handler.
     */
    private final BillingResultDispatcher dispatcher = BillingResultDispatcher.getInstance();
    private BillingResult result;
    private List<SkuDetails> skus;
    private List<Purchase> purchases;

    @Test
    public void parseResponseUnwrapsTheEnvelope() throws Exception {
        // The envelope rules, traced: code 0 passes data on as its JSON text, code 0 without data
        // gives {}, any other code gives onFailure with that code and desc, and text that is not
        // JSON gives code 6.
        JsonParser.parseResponse("{\"code\":0,\"data\":{\"a\":1}}", listener);
        JsonParser.parseResponse("{\"code\":0}", listener);
        JsonParser.parseResponse("{\"code\":7,\"desc\":\"refused\"}", listener);
        JsonParser.parseResponse("not json", listener);
        assertEquals(List.of("ok {\"a\":1}", "ok {}", "fail 7 refused", "fail 6 response data format illegal"), answers);
    }

    private List<SkuDetails> skuDetails(String json) {
        dispatcher.skuDetailsListener = (r, list) -> { result = r; skus = list; };
        dispatcher.handleSkuDetails(json);
        // Results are delivered by a post to the main looper, so without idle() skus would still
        // hold the previous value here.
        shadowOf(Looper.getMainLooper()).idle();
        return skus;
    }

    @Test
    public void handleSkuDetailsParsesOffersAndPlans() {
        // gem is a one-time product with its offer details; vip is a subscription with one plan of
        // two phases, a free week billed once and then a monthly price.
        List<SkuDetails> list = skuDetails("{\"skus\":["
                + "{\"sku\":\"gem\",\"type\":\"inapp\",\"title\":\"Gem\",\"price\":\"$1.99\",\"priceAmountMicros\":\"1990000\","
                + "\"oneTimePurchaseOfferDetails\":{\"offerIdToken\":\"o1\",\"formattedPrice\":\"$1.99\",\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\"}},"
                + "{\"sku\":\"vip\",\"type\":\"subs\",\"planDetails\":[{\"planId\":\"monthly\",\"offerToken\":\"ot\",\"offerTags\":[\"new\"],"
                + "\"pricingPhases\":[{\"billingPeriod\":\"P1W\",\"price\":\"Free\",\"recurrenceMode\":2,\"billingCycleCount\":1},"
                + "{\"billingPeriod\":\"P1M\",\"price\":\"$4.99\",\"priceAmountMicros\":4990000,\"recurrenceMode\":1}]}]}]}");
        assertEquals(0, result.getResponseCode());
        assertEquals(2, list.size());
        SkuDetails gem = list.get(0);
        assertEquals("gem", gem.getSku());
        assertEquals("Gem", gem.getTitle());
        // The top-level priceAmountMicros stays the string from the JSON, while the offer's
        // priceAmountMicros is read as a long.
        assertEquals("1990000", gem.getPriceAmountMicros());
        assertEquals(1990000L, gem.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
        assertEquals("USD", gem.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
        // Each product gets only the offer kind present in its JSON; the other getter returns
        // null, not an empty value.
        assertNull(gem.getSubscriptionOfferDetails());
        ISkuDetails.SubscriptionOfferDetails plan = list.get(1).getSubscriptionOfferDetails().get(0);
        assertEquals("monthly", plan.getBasePlanId());
        assertEquals(List.of("new"), plan.getOfferTags());
        // Phases keep their JSON order: index 0 is the free week and index 1 is the monthly price.
        List<ISkuDetails.PricingPhase> phases = plan.getPricingPhases().getPricingPhaseList();
        assertEquals("Free", phases.get(0).getFormattedPrice());
        assertEquals(1, phases.get(0).getBillingCycleCount());
        assertEquals(4990000L, phases.get(1).getPriceAmountMicros());
        assertNull(list.get(1).getOneTimePurchaseOfferDetails());
    }

    @Test
    public void handleSkuDetailsAnswersEmptyForMissingOrIllegalInput() {
        // A missing skus key and text that is not JSON both give an empty list with response code
        // 0, not an error code.
        assertTrue(skuDetails("{\"items\":[]}").isEmpty());
        assertEquals(0, result.getResponseCode());
        assertTrue(skuDetails("<html>").isEmpty());
        assertEquals(0, result.getResponseCode());
    }

    private List<Purchase> purchases(String json) {
        dispatcher.queryPurchasesListener = (r, list) -> { result = r; purchases = list; };
        dispatcher.handleQueryPurchases(json);
        shadowOf(Looper.getMainLooper()).idle();
        return purchases;
    }

    @Test
    public void handleQueryPurchasesParsesEachPurchase() {
        // Each skus entry is an object whose id field becomes one string, so the two entries give
        // the list gem, coin.
        List<Purchase> list = purchases("{\"purchases\":[{\"purchaseToken\":\"t1\",\"orderId\":\"o1\",\"purchaseState\":1,"
                + "\"acknowledged\":true,\"quantity\":2,\"skus\":[{\"id\":\"gem\"},{\"id\":\"coin\"}]}]}");
        assertEquals(0, result.getResponseCode());
        assertEquals(1, list.size());
        Purchase p = list.get(0);
        assertEquals("t1", p.getPurchaseToken());
        assertEquals("o1", p.getOrderId());
        assertTrue(p.isAcknowledged());
        assertEquals(2, p.getQuantity());
        assertEquals(List.of("gem", "coin"), p.getSkus());
        // As with products, a missing purchases key or illegal text gives an empty list rather
        // than an error.
        assertTrue(purchases("{\"orders\":[]}").isEmpty());
        assertTrue(purchases("][").isEmpty());
    }

    @Test
    public void parseFloatingPopupsMapsFieldsAndGivesNullForEmpty() throws Exception {
        // The trailing 5 is not an object and is skipped, which is why only one item comes back.
        List<FloatingConfig.PopupItem> items = JsonParser.parseFloatingPopups(new JSONArray("[{\"id\":\"p1\",\"popupType\":2,"
                + "\"popupUrl\":\"https://coupon.example\",\"jumpType\":1,\"jumpUrl\":\"https://jump.example\","
                + "\"landscapeImage\":\"land.png\",\"portraitImage\":\"port.png\",\"toastImage\":\"toast.png\","
                + "\"delayTime\":500,\"dismissTime\":3000,\"popFrequency\":3}, 5]"));
        assertEquals(1, items.size());
        FloatingConfig.PopupItem item = items.get(0);
        // JSON names map to different field names: popupType to showType, delayTime to delayMillis
        // and popFrequency to limitType.
        assertEquals("p1", item.popUpId);
        assertEquals(2, item.showType);
        assertEquals("https://coupon.example", item.popupUrl);
        assertEquals(1, item.jumpType);
        assertEquals("https://jump.example", item.jumpUrl);
        assertEquals("land.png", item.landscapeImage);
        assertEquals("port.png", item.portraitImage);
        assertEquals("toast.png", item.toastImage);
        assertEquals(500L, item.delayMillis);
        assertEquals(3000L, item.dismissTime);
        assertEquals(3, item.limitType);
        // Both an empty array and null give null rather than an empty list, so callers must check
        // for null.
        assertNull(JsonParser.parseFloatingPopups(new JSONArray()));
        assertNull(JsonParser.parseFloatingPopups(null));
    }
}
