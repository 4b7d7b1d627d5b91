/*
 * Static helpers that turn JSON from the billing service into callbacks and model objects. A
 * response envelope becomes a success or failure call, popup arrays become floating popup items,
 * and purchase and SKU JSON fill Purchase and ISkuDetails objects. Most fields are read with opt
 * methods, so a missing key becomes "", 0 or false instead of an error. Arrays and entries read
 * with get methods can throw.
 */
package com.iap.common.model;

import android.util.Log;

import com.iap.common.apiHelper.IPurchase;
import com.iap.common.apiHelper.ISkuDetails;
import com.iap.common.floating.model.FloatingConfig;
import com.iap.common.floating.model.StringBuilderUtil;
import com.iap.common.listener.ResultListener;
import com.iap.common.util.CommonUtils;
import com.xiaomi.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonParser {
    public static int sVersionCode;

    /**
     * Unwraps an envelope of the form {"code":..., "data":{...}, "desc":...}. Illegal JSON reports
     * code 6 with a fixed message, and a missing code also counts as 6. For example, {"code":0}
     * calls onSuccess("{}"), and {"code":3,"desc":"busy"} calls onFailure(3, "busy"). A
     * JSONException from the constructor reaches the caller.
     */
    public static void parseResponse(String data,
            ResultListener nativeListener)
            throws JSONException {
        if (CommonUtils.isJsonIllegal(data)) {
            nativeListener.onFailure(6, "response data format illegal");
            return;
        }
        JSONObject response = new JSONObject(data);
        int resultCode = response.optInt("code", 6);
        if (resultCode == 0) {
            JSONObject responseData = response.optJSONObject("data");
            // A missing or non-object "data" still yields "{}", so the listener never receives
            // null on success.
            String nativeData = (responseData == null)
                    ? new JSONObject().toString() : responseData.toString();
            nativeListener.onSuccess(nativeData);
        } else {
            // optString gives "" when "desc" is missing.
            nativeListener.onFailure(resultCode, response.optString("desc"));
        }
    }

    /**
     * Returns null, not an empty list, for a null or empty array. A non-empty array whose entries
     * are all non-objects gives an empty list.
     */
    public static ArrayList<FloatingConfig.PopupItem> parseFloatingPopups(JSONArray array) {
        if (array == null || array.length() <= 0) {
            return null;
        }
        ArrayList<FloatingConfig.PopupItem> popupItemList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                // Entries that are not JSON objects are skipped, so the result can be shorter than
                // the array.
                continue;
            }
            FloatingConfig.PopupItem item = new FloatingConfig.PopupItem();
            item.popUpId = object.optString("id");
            item.showType = object.optInt("popupType");
            item.popupUrl = object.optString("popupUrl");
            item.jumpType = object.optInt("jumpType");
            item.jumpUrl = object.optString("jumpUrl");
            item.landscapeImage = object.optString("landscapeImage");
            item.portraitImage = object.optString("portraitImage");
            item.toastImage = object.optString("toastImage");
            // A missing numeric key becomes 0, so an item without "delayTime" gets a delayMillis
            // of 0.
            item.delayMillis = object.optLong("delayTime");
            item.dismissTime = object.optLong("dismissTime");
            item.limitType = object.optInt("popFrequency");
            popupItemList.add(item);
        }
        return popupItemList;
    }

    /**
     * Illegal JSON leaves the list unchanged.
     */
    public static void addParsedPurchase(List<Purchase> list,
            String data) {
        if (CommonUtils.isJsonIllegal(data)) {
            return;
        }
        Purchase purchase = null;
        try {
            purchase = parsePurchase(data);
        } catch (InstantiationException | IllegalAccessException ex) {
            Log.d("e", StringBuilderUtil.newBuilder("parsePaymentPurchase fail ： ").append(ex.getMessage()).toString());
        }
        list.add(purchase);
    }

    /**
     * Always starts from a new Purchase, and for illegal JSON it returns that object with every
     * field at its default. A JSON parse error is logged, not thrown, so the caller may get a
     * partly filled object. Reflection failures from newInstance propagate to the caller.
     */
    public static Purchase parsePurchase(String data)
            throws IllegalAccessException, InstantiationException {
        final Purchase purchase = Purchase.class.newInstance();
        if (CommonUtils.isJsonIllegal(data)) {
            return purchase;
        }
        try {
            JSONObject object = new JSONObject(data);
            purchase.setPackageName(object.optString("packageName"));
            purchase.setOrderId(object.optString("orderId"));
            purchase.setPurchaseToken(object.optString("purchaseToken"));
            purchase.setPurchaseState(object.optInt("purchaseState"));
            purchase.setAcknowledged(object.optBoolean("acknowledged"));
            purchase.setPurchaseTime(object.optString("purchaseTime"));
            purchase.setQuantity(object.optInt("quantity"));
            purchase.setSignature(object.optString("signature"));
            purchase.setObfuscatedAccountId(object.optString("obfuscatedAccountId"));
            purchase.setObfuscatedProfileId(object.optString("obfuscatedProfileId"));
            purchase.setDeveloperPayload(object.optString("developerPayload"));
            purchase.setAutoRenewing(object.optBoolean("autoRenewing"));
            ArrayList<String> skus = new ArrayList<>();
            // getJSONArray throws when "skus" is missing or is not an array. The catch then leaves
            // skus unset while the fields above are already filled.
            JSONArray skusArray = object.getJSONArray("skus");
            for (int i = 0; i < skusArray.length(); i++) {
                JSONObject sku = skusArray.getJSONObject(i);
                // Each sku entry must be an object, and only its "id" is kept, so [{"id":"gold"}]
                // gives ["gold"].
                skus.add(sku.optString("id"));
            }
            purchase.setSkus(skus);
        } catch (JSONException ex) {
            Log.d("e", StringBuilderUtil.newBuilder("parsePurchase fail ： ").append(ex.getMessage()).toString());
        }
        return purchase;
    }

    /**
     * Leaves details untouched when "oneTimePurchaseOfferDetails" is absent or is not an object.
     * Otherwise it sets a single offer, with missing fields defaulting to "" or 0.
     */
    public static <T extends ISkuDetails> void parseOneTimePurchaseOffer(T details,
            JSONObject response) {
        JSONObject object = response.optJSONObject("oneTimePurchaseOfferDetails");
        if (object == null) {
            return;
        }

        final ISkuDetails.OneTimePurchaseOfferDetails offerDetails = new ISkuDetails.OneTimePurchaseOfferDetails();
        offerDetails.setOfferIdToken(object.optString("offerIdToken"));
        offerDetails.setFormattedPrice(object.optString("formattedPrice"));
        offerDetails.setPriceAmountMicros(object.optLong("priceAmountMicros"));
        offerDetails.setPriceCurrencyCode(object.optString("priceCurrencyCode"));
        details.setOneTimePurchaseOfferDetails(offerDetails);
    }

    /**
     * Without "planDetails" the method returns before setting anything, so details keeps whatever
     * offers it had. An empty array sets an empty list. A plan or phase entry that is not an
     * object throws JSONException to the caller.
     */
    public static <T extends ISkuDetails> void parseSubscriptionOffers(T details,
            JSONObject response)
            throws JSONException {
        List<ISkuDetails.SubscriptionOfferDetails> offerDetailsList = new ArrayList<>();
        JSONArray subOffers = response.optJSONArray("planDetails");
        if (subOffers == null) {
            return;
        }
        for (int i = 0; i < subOffers.length(); i++) {
            JSONObject subscription = subOffers.getJSONObject(i);
            ISkuDetails.SubscriptionOfferDetails subscriptionOfferDetails = new ISkuDetails.SubscriptionOfferDetails();
            subscriptionOfferDetails.setOfferId(subscription.optString("offerId"));
            subscriptionOfferDetails.setOfferToken(subscription.optString("offerToken"));
            subscriptionOfferDetails.setBasePlanId(subscription.optString("planId"));
            List<ISkuDetails.PricingPhase> pricingPhaseList = new ArrayList<>();
            // The instanceof check turns a missing or non-array "pricingPhases" into an empty
            // array, so getJSONArray is called only when it cannot throw.
            JSONArray pricingPhases = subscription.opt("pricingPhases") instanceof JSONArray
                    ? subscription.getJSONArray("pricingPhases")
                    : new JSONArray();
            for (int j = 0; j < pricingPhases.length(); j++) {
                JSONObject phase = pricingPhases.getJSONObject(j);
                ISkuDetails.PricingPhase pricingPhase = new ISkuDetails.PricingPhase();
                pricingPhase.setBillingPeriod(phase.optString("billingPeriod"));
                pricingPhase.setBillingCycleCount(phase.optInt("billingCycleCount"));
                pricingPhase.setFormattedPrice(phase.optString("price"));
                pricingPhase.setRecurrenceMode(phase.optInt("recurrenceMode"));
                pricingPhase.setPriceAmountMicros(phase.optLong("priceAmountMicros"));
                pricingPhase.setPriceCurrencyCode(phase.optString("priceCurrencyCode"));
                pricingPhaseList.add(pricingPhase);
            }
            // Phases are wrapped in a PricingPhases holder even when the list is empty.
            ISkuDetails.PricingPhases phases = new ISkuDetails.PricingPhases();
            phases.setPricingPhaseList(pricingPhaseList);
            subscriptionOfferDetails.setPricingPhases(phases);
            List<String> offerTags = new ArrayList<>();
            // The same guard applies to "offerTags", so absent tags give an empty list, not null.
            JSONArray offerTagsArray = subscription.opt("offerTags") instanceof JSONArray
                    ? subscription.getJSONArray("offerTags")
                    : new JSONArray();
            for (int j = 0; j < offerTagsArray.length(); j++) {
                offerTags.add(offerTagsArray.getString(j));
            }
            subscriptionOfferDetails.setOfferTags(offerTags);
            offerDetailsList.add(subscriptionOfferDetails);
        }
        details.setSubscriptionOfferDetails(offerDetailsList);
    }
}
