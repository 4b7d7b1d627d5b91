package com.iap.stubs;

import com.iap.common.constants.ApiConstants;
import com.xiaomi.billingclient.IBillingManager;
import com.xiaomi.billingclient.IBillingCallback;

import android.os.RemoteException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the provider app's billing service (not rebuilt here): an IBillingManager.Stub that
 * answers from a product catalogue and a remote config read from JSON files its caller names.
 * It answers unpaid: no purchase exists until a test's own call to {@link #addPurchase} adds one.
 */
public class StandInBillingService extends IBillingManager.Stub {
    /** Catalogue entries by SKU, each in the form the client parses ({"sku","type","title",...}). */
    public final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** Held purchases by token. */
    public final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    /** Reported events, each "name json". */
    public final List<String> events = new ArrayList<>();
    public final String config;
    public int pluginVersion = 121;
    public String webHookUrl;

    /**
     * @param catalogueFile JSON {"skus":[...]}
     * @param configFile    the JSON answered for the config load
     */
    public StandInBillingService(String catalogueFile, String configFile) throws IOException, JSONException {
        JSONArray skus = new JSONObject(read(catalogueFile)).getJSONArray("skus");
        for (int i = 0; i < skus.length(); i++) {
            JSONObject sku = skus.getJSONObject(i);
            catalogue.put(sku.getString("sku"), sku);
        }
        config = read(configFile);
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    /**
     * A test's own call: the service now holds a purchase of the SKU under this token.
     */
    public JSONObject addPurchase(String sku, String token) throws JSONException {
        JSONObject purchase = new JSONObject()
                .put("orderId", "order-" + token)
                .put("purchaseToken", token)
                .put("purchaseState", 1)
                .put("acknowledged", false)
                .put("purchaseTime", String.valueOf(System.currentTimeMillis()))
                .put("quantity", 1)
                .put("skus", new JSONArray().put(new JSONObject().put("id", sku)));
        purchases.put(token, purchase);
        return purchase;
    }

    @Override
    public int getPluginVersion() {
        return pluginVersion;
    }

    @Override
    public void sendNetData(String data, String path, IBillingCallback callback) throws RemoteException {
        if (ApiConstants.loadConfigPath.equals(path)) {
            callback.onSuccess(config);
        } else if (ApiConstants.dispatchModePath.equals(path)) {
            callback.onSuccess("{}");
        } else {
            callback.onFailure(5, "unknown path " + path);
        }
    }

    @Override
    public void reportEvent(String action, String json) {
        events.add(action + " " + json);
    }

    @Override
    public void querySkuDetails(String skuType, List<String> skuList, IBillingCallback callback) throws RemoteException {
        JSONArray found = new JSONArray();
        for (String sku : skuList) {
            JSONObject entry = catalogue.get(sku);
            if (entry != null && entry.optString("type").equals(skuType)) {
                found.put(entry);
            }
        }
        callback.onSuccess("{\"skus\":" + found + "}");
    }

    @Override
    public void setWebHookUrl(String url) {
        webHookUrl = url;
    }

    /**
     * Old plugins (below 113) ask the service for pay info before the payment page opens.
     */
    @Override
    public void launchBillingFlow(String sku, String obfuscatedAccountId, String obfuscatedProfileId, IBillingCallback callback)
            throws RemoteException {
        if (!catalogue.containsKey(sku)) {
            callback.onFailure(4, "item unavailable: " + sku);
            return;
        }
        try {
            callback.onSuccess(new JSONObject().put("sku", sku).put("obfuscatedAccountId", obfuscatedAccountId)
                    .put("obfuscatedProfileId", obfuscatedProfileId).toString());
        } catch (JSONException e) {
            callback.onFailure(6, e.getMessage());
        }
    }

    @Override
    public void queryPurchases(String skuType, IBillingCallback callback) throws RemoteException {
        callback.onSuccess("{\"purchases\":" + new JSONArray(purchases.values()) + "}");
    }

    @Override
    public void acknowledgePurchase(String token, IBillingCallback callback) throws RemoteException {
        JSONObject purchase = purchases.get(token);
        if (purchase == null) {
            callback.onFailure(8, "item not owned: " + token);
            return;
        }
        try {
            purchase.put("acknowledged", true);
        } catch (JSONException ignored) {
        }
        callback.onSuccess("{}");
    }

    @Override
    public void consumePurchase(String token, IBillingCallback callback) throws RemoteException {
        if (purchases.remove(token) == null) {
            callback.onFailure(8, "item not owned: " + token);
        } else {
            callback.onSuccess("{}");
        }
    }
}
