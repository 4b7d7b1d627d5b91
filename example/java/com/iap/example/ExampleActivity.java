/*
 * Drives the public billing API from one activity and prints every answer to standard output. Each
 * step starts inside the previous step's listener, so the calls run strictly in this order:
 * connect, query SKU details, query purchases, acknowledge, consume, then buy and open the
 * subscription centre. The later lambdas capture the SKU details list from the query step and
 * reuse it to start the purchase. The listener set on the builder prints the purchase updates,
 * which arrive outside this chain.
 */
package com.iap.example;

import android.app.Activity;
import android.os.Bundle;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The example app: uses only the public API. It connects, queries the SKUs it is given, queries
 * purchases, acknowledges and consumes the token it is given, asks whether subscriptions are
 * supported, buys the first SKU and opens the subscription centre, printing one line per listener
 * call. Extras: "skus" (comma list), "skuType", "token".
 */
public class ExampleActivity extends Activity {
    /**
     * Request code handed to linkedSubsList. ExampleRun prints it back from the started intent, so
     * a change here shows in that output.
     */
    private static final int SUBSCRIPTION_REQUEST = 7;
    private BillingClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is split on commas with no trimming, so "a, b" gives "a" and " b".
        List<String> skus = Arrays.asList(getIntent().getStringExtra("skus").split(","));
        String skuType = getIntent().getStringExtra("skuType");
        String token = getIntent().getStringExtra("token");
        client = BillingClient.newBuilder(this)
                .setListener((result, purchases) -> print("onPurchasesUpdated", result, "items=" + purchaseItems(purchases)))
                .build();
        // The chain goes on whatever the setup result code is, so every later step still runs and
        // prints after a failed connect.
        client.startConnection(setup -> {
            print("onBillingSetupFinished", setup, "");
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build();
            client.querySkuDetailsAsync(params, (result, details) -> {
                List<String> items = new ArrayList<>();
                for (SkuDetails d : details) {
                    items.add(d.getSku() + " \"" + d.getTitle() + "\" " + d.getPrice());
                }
                print("onSkuDetailsResponse", result, "items=" + items);
                client.queryPurchasesAsync(skuType, (r, purchases) -> {
                    print("onQueryPurchasesResponse", r, "items=" + purchaseItems(purchases));
                    // The token from the extras is acknowledged and then consumed. The consume
                    // starts only once the acknowledge answer has arrived.
                    client.acknowledgePurchase(token, ack -> {
                        print("onAcknowledgePurchaseResponse", ack, "");
                        client.consumeAsync(token, (consume, consumed) -> {
                            print("onConsumeResponse", consume, "token=" + consumed);
                            System.out.println("supportSubscription = " + client.supportSubscription());
                            // The purchase starts only when the SKU query returned at least one
                            // item, and always for the first one. An empty list goes straight to
                            // the subscription centre.
                            if (!details.isEmpty()) {
                                BillingFlowParams flow = BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build();
                                print("launchBillingFlow", client.launchBillingFlow(this, flow), "sku=" + details.get(0).getSku());
                            }
                            client.linkedSubsList(this, SUBSCRIPTION_REQUEST, "example");
                        });
                    });
                });
            });
        });
    }

    /**
     * Renders each purchase as its token followed by its SKU list, e.g. "[tok1 [sku_a]]" for one
     * purchase. An empty list gives "[]".
     */
    private static String purchaseItems(List<Purchase> purchases) {
        List<String> items = new ArrayList<>();
        for (Purchase p : purchases) {
            items.add(p.getPurchaseToken() + " " + p.getSkus());
        }
        return items.toString();
    }

    /**
     * Builds one line as "<call> code=<n> message=<m>" and adds the extra only when it is
     * non-empty, so print("x", r, "") leaves no trailing space.
     */
    private static void print(String call, BillingResult result, String extra) {
        System.out.println(call + " code=" + result.getResponseCode() + " message=" + result.getDebugMessage()
                + (extra.isEmpty() ? "" : " " + extra));
    }
}
