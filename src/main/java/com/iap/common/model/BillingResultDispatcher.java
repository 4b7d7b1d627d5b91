/*
 * Turns billing results into callbacks for listeners that the host stores in the public fields,
 * posting each one to the main thread through the inherited mainHandler. The handle methods parse
 * JSON response text into SkuDetails or Purchase lists and pass them to the matching notify
 * method. A notify method with no registered listener drops the result. Every BillingResult comes
 * from buildResult, which reuses one shared builder. getInstance returns the instance held by
 * Holder, and the inherited code casts itself to this class to reach stateListener and
 * purchasesUpdatedListener.
 */
package com.iap.common.model;

import android.util.Log;

import androidx.annotation.NonNull;

import com.iap.common.floating.model.FloatingBallManager;
import com.iap.common.floating.model.FloatingConfig;
import com.iap.common.util.CommonUtils;
import com.xiaomi.billingclient.api.AcknowledgePurchaseResponseListener;
import com.xiaomi.billingclient.api.BillingClientStateListener;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.ConsumeResponseListener;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.PurchasesResponseListener;
import com.xiaomi.billingclient.api.PurchasesUpdatedListener;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: Api回调结果分发器
 */
public final class BillingResultDispatcher extends IBillingClientImpl {
   //消费结果分发监听
    public ConsumeResponseListener consumeListener;
    //确认结果分发监听
    public AcknowledgePurchaseResponseListener acknowledgeListener;
    //查询结果分发监听
    public PurchasesResponseListener queryPurchasesListener;
    //查询商品详情
    public SkuDetailsResponseListener skuDetailsListener;
    //服务链接监听
    public BillingClientStateListener stateListener;
    /**
     * buildResult reuses this one builder for every result, so each call overwrites the code and
     * message set by the previous call before building.
     */
    public final BillingResult.Builder resultBuilder = BillingResult.newBuilder();
    //支付购买监听
    public PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * 单例持有者
     */
    public static final class Holder {
        /**
         * Created when Holder is first initialized, on the first getInstance call or direct access
         * to INSTANCE; JVM class initialization runs once, so only one instance is made here.
         */
        public static final BillingResultDispatcher INSTANCE = new BillingResultDispatcher();
    }

    public static BillingResultDispatcher getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 监听通知分发查询商品详情
     */
    public final void notifySkuDetails(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // With no listener the result is dropped here, and nothing is posted to the main thread.
        if (skuDetailsListener == null) {
            return;
        }
        // Runs on the main thread. The listener gets the list first, and only then may the
        // floating popups start.
        mainHandler.post(() -> {
            skuDetailsListener.onSkuDetailsResponse(billingResult, skuDetailsList);
            FloatingBallManager floatingManager;
            FloatingConfig config;
            // The popup list is shown at most once per manager. It needs plugin version 113 or
            // higher, a recorded activity, a manager not yet started and a non-null floating
            // config. started is set before showing, so later sku queries skip this block.
            if (!isFloatUnsupported() && !(floatingManager = FloatingBallManager.SingletonHolder.INSTANCE).started
                    && (config = floatingManager.floatConfig) != null) {
                floatingManager.started = true;
                floatingManager.showPopupList(config.pullSkuPopups);
            }
        });
    }

    /**
     * 监听通知分发消耗商品
     */
    public final void notifyConsumed(BillingResult billingResult, String purchaseToken) {
        if (consumeListener == null) {
            return;
        }
        // Posted so the listener runs on the main thread, whatever thread delivered the result;
        // the same holds for the purchases and acknowledge notifications below.
        mainHandler.post(() -> consumeListener.onConsumeResponse(billingResult, purchaseToken));
    }

    /**
     * 监听通知分发查询商品
     */
    public final void notifyPurchases(BillingResult billingResult, List<Purchase> purchasesList) {
        if (queryPurchasesListener == null) {
            return;
        }
        mainHandler.post(() -> queryPurchasesListener.onQueryPurchasesResponse(billingResult, purchasesList));
    }

    /**
     * 监听通知分发Acknowledge
     */
    public final void notifyAcknowledged(BillingResult billingResult) {
        if (acknowledgeListener == null) {
            return;
        }
        mainHandler.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(billingResult));
    }

    /**
     * 未建立连接
     */
    public final BillingResult unavailableResult() {
        // Response code -1 with a fixed message, for calls made before any connection exists.
        return buildResult(-1,
                "Service is unavailable, connect to service first");
    }

    /**
     * Writes the given code and message into the shared resultBuilder and then builds, so the
     * result carries only this call's values.
     */
    public final BillingResult buildResult(int responseCode, String msg) {
        return resultBuilder
                .setResponseCode(responseCode)
                .setDebugMessage(msg)
                .build();
    }

    /**
     * 支付购买回调监听，支付回调专用（仅支持一个）
     */
    public final void setPurchasesListener(@NonNull PurchasesUpdatedListener purchasesListener) {
        // Replaces any earlier listener. Purchase results, errors and the payment-dialog notice
        // all go to this single listener.
        this.purchasesUpdatedListener = purchasesListener;
    }

    /**
     * 已经连接
     */
    public final void onAlreadyConnected() {
        // Reports code 0 to stateListener on the main thread; nothing is posted when no state
        // listener is set.
        Log.d(logTag, "alreadyConnected");
        if (stateListener != null) {
            mainHandler.post(() -> {
                //已经建立连接
                stateListener.onBillingSetupFinished(buildResult(0,
                        "Service connection is valid. No need to reConnect"));
            });
        }
    }

    @Override
    public final void handleSkuDetails(String skuDetailsResponse) {
        // The code is 0 even when the text is unusable or parsing fails, so the caller sees an
        // empty or shorter list rather than an error code.
        BillingResult billingResult = buildResult(0, "query sku success");
        List<SkuDetails> parsedSkuDetailsList;
        if (CommonUtils.isJsonIllegal(skuDetailsResponse)) {
            // Unusable input gets an immutable empty list and skips parsing entirely.
            parsedSkuDetailsList = Collections.emptyList();
        } else {
            parsedSkuDetailsList = new ArrayList<>();
            try {
                JSONObject skuDetailResponse = new JSONObject(skuDetailsResponse);
                // Expects a top-level object with a skus array; if the key is missing, the
                // exception is caught below and the list stays empty.
                JSONArray detailListArray = skuDetailResponse.getJSONArray("skus");
                for (int i = 0; i < detailListArray.length(); i++) {
                    JSONObject skuDetail = detailListArray.getJSONObject(i);
                    // Built by reflection, so SkuDetails needs an accessible no-argument
                    // constructor; a failure here lands in the catch below.
                    SkuDetails details = SkuDetails.class.newInstance();
                    // optString returns an empty string for an absent key, so missing fields
                    // become empty instead of throwing.
                    details.setTitle(skuDetail.optString("title"));
                    details.setSku(skuDetail.optString("sku"));
                    details.setPrice(skuDetail.optString("price"));
                    details.setType(skuDetail.optString("type"));
                    details.setIconUrl(skuDetail.optString("iconUrl"));
                    details.setDescription(skuDetail.optString("description"));
                    details.setPriceRegion(skuDetail.optString("priceRegion"));
                    details.setOriginalPrice(skuDetail.optString("originalPrice"));
                    details.setOriginalPriceAmountMicros(skuDetail.optString("originalPriceAmountMicros"));
                    details.setPriceAmountMicros(skuDetail.optString("priceAmountMicros"));
                    details.setPriceCurrencyCode(skuDetail.optString("priceCurrencyCode"));
                    // Offer data is filled from the same sku object after the plain fields.
                    JsonParser.parseOneTimePurchaseOffer(details, skuDetail);
                    JsonParser.parseSubscriptionOffers(details, skuDetail);
                    parsedSkuDetailsList.add(details);
                }
            } catch (Exception e) {
                // Entries added before the failure stay in the list and are still delivered.
                Log.d("e", "parseSkuDetails fail \uff1a " + e.getMessage());
            }
        }
        notifySkuDetails(billingResult, parsedSkuDetailsList);
    }

    @Override
    public final void notifyError(final int responseCode, final String message) {
        // The listener is read inside the posted task, so it is checked when the task runs rather
        // than when notifyError is called; it receives an empty purchase list.
        mainHandler.post(() -> {
            if (purchasesUpdatedListener != null) {
                purchasesUpdatedListener.onPurchasesUpdated(buildResult(responseCode, message), Collections.emptyList());
            }
        });
    }

    @Override
    public final void handleQueryPurchases(String purchasesResponse) {
        // Code 0 is used whatever the parsing outcome.
        BillingResult billingResult = buildResult(0, "query purchases success");
        List<Purchase> purchases = new ArrayList<>();
        // Unusable text skips parsing and delivers an empty list.
        if (!CommonUtils.isJsonIllegal(purchasesResponse)) {
            try {
                JSONObject myPurchases = new JSONObject(purchasesResponse);
                // Needs a top-level purchases array. Each element is turned back into text and
                // parsed on its own by JsonParser.parsePurchase.
                JSONArray purchaseList = myPurchases.getJSONArray("purchases");
                for (int i = 0; i < purchaseList.length(); i++) {
                    purchases.add(JsonParser.parsePurchase(purchaseList.optJSONObject(i).toString()));
                }
            } catch (JSONException | IllegalAccessException | InstantiationException e) {
                // Purchases parsed before the failure are kept and delivered.
                Log.d("e", "parseQueryPurchases fail \uff1a " + e.getMessage());
            }
        }
        notifyPurchases(billingResult, purchases);
    }
}
