/*
 * Covers the client's bound-service path: connection state, refusal before connecting, and the
 * sku, purchase, acknowledge and consume calls. StandInBillingService answers these from its
 * catalogue and from added purchases. Each helper issues the async call, idles the main looper so
 * the answer arrives, and logs it in the base class's "name code message" form.
 */
package com.xiaomi.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iap.common.apiHelper.ISkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class ServiceModeTest extends StandInTestBase {
    private List<Purchase> queryPurchases() {
        List<Purchase> found = new ArrayList<>();
        // Collects purchases into a local list, which is complete only after idle returns.
        client.queryPurchasesAsync("inapp", (result, list) -> {
            log("purchases", result);
            found.addAll(list);
        });
        idle();
        return found;
    }

    private void acknowledge(String token) {
        client.acknowledgePurchase(token, result -> log("ack", result));
        idle();
    }

    private void consume(String token) {
        // The consumed token is logged in brackets; a failed consume passes an empty token, which
        // shows as [].
        client.consumeAsync(token, (result, consumed) -> log.add("consume " + result.getResponseCode() + " [" + consumed + "]"));
        idle();
    }

    @Test
    public void connectReportsSetupAndAnswersAtOnceWhenConnected() {
        connect();
        assertTrue(client.isReady());
        // Connecting also reports an event with logic_point 30 to the service.
        assertTrue(service.events.stream().anyMatch(e -> e.contains("\"logic_point\":30")));
        // A second connect while connected answers at once with a "no need to reConnect" message
        // instead of binding again.
        connect();
        client.endConnection();
        assertFalse(client.isReady());
        assertEquals(List.of("setup 0 service bind success",
                "setup 0 Service connection is valid. No need to reConnect"), log);
    }

    @Test
    public void everyCallAnswersMinusOneBeforeConnecting() {
        // Before startConnection every call answers -1 with the same message; launch returns -1
        // and supportSubscription is false.
        assertTrue(querySkus("inapp", "gem_pack").isEmpty());
        assertTrue(queryPurchases().isEmpty());
        acknowledge("t1");
        consume("t1");
        BillingResult launch = client.launchBillingFlow(activity.get(),
                BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails()).build());
        assertEquals(-1, launch.getResponseCode());
        assertFalse(client.supportSubscription());
        String refused = "-1 Service is unavailable, connect to service first";
        assertEquals(List.of("skus " + refused, "purchases " + refused, "ack " + refused, "consume -1 []"), log);
    }

    @Test
    public void querySkuDetailsAnswersOnlyTheAskedSkusOfTheType() {
        connect();
        // Unknown skus and skus of another type are left out: of three asked, only gem_pack comes
        // back, priced at 990000 micros.
        List<SkuDetails> inapp = querySkus("inapp", "gem_pack", "unknown", "vip_monthly");
        assertEquals(1, inapp.size());
        assertEquals("gem_pack", inapp.get(0).getSku());
        assertEquals(990000L, inapp.get(0).getOneTimePurchaseOfferDetails().getPriceAmountMicros());
        // The subscription's first offer has base plan "monthly", with a free phase followed by
        // the paid phase.
        ISkuDetails.SubscriptionOfferDetails plan = querySkus("subs", "vip_monthly").get(0).getSubscriptionOfferDetails().get(0);
        assertEquals("monthly", plan.getBasePlanId());
        assertEquals(List.of("Free", "$4.99"), List.of(plan.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice(),
                plan.getPricingPhases().getPricingPhaseList().get(1).getFormattedPrice()));
        assertTrue(service.events.stream().anyMatch(e -> e.contains("\"logic_point\":13")));
    }

    @Test
    public void queryPurchasesAnswersNoneUntilOneIsAdded() throws Exception {
        connect();
        assertTrue(queryPurchases().isEmpty());
        service.addPurchase("gem_pack", "t1");
        List<Purchase> held = queryPurchases();
        assertEquals(1, held.size());
        assertEquals("t1", held.get(0).getPurchaseToken());
        assertEquals(List.of("gem_pack"), held.get(0).getSkus());
    }

    @Test
    public void acknowledgeAndConsumeSucceedOnlyForAHeldToken() throws Exception {
        connect();
        // Acknowledge succeeds only for a held token and answers 8 otherwise; consume removes the
        // purchase, so consuming the same token again gets 8.
        service.addPurchase("gem_pack", "t1");
        acknowledge("t1");
        acknowledge("nope");
        consume("t1");
        consume("t1");
        assertEquals(List.of("setup 0 service bind success", "ack 0 acknowledge purchase success",
                "ack 8 item not owned: nope", "consume 0 [t1]", "consume 8 []"), log);
    }

    @Test
    public void supportSubscriptionNeedsPlugin121AndARegionInTheConfig() {
        connect();
        // With plugin 121 and the US locale, subscriptions are supported; a Japanese locale or
        // plugin 120 turns support off. The locale is set back to US before reconnecting.
        assertTrue(client.supportSubscription());
        Locale.setDefault(Locale.JAPAN);
        assertFalse(client.supportSubscription());
        Locale.setDefault(Locale.US);
        client.endConnection();
        service.pluginVersion = 120;
        connect();
        assertFalse(client.supportSubscription());
    }
}
