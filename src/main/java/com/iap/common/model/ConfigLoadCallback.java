/*
 * Handles the loaded SDK config. It keeps the raw JSON in a shared holder, hands it to the
 * floating ball manager, and rebuilds the client's list of regions that support subscriptions. A
 * failure is only logged, so earlier state stays as it was.
 */
package com.iap.common.model;

import android.util.Log;

import com.iap.common.floating.model.FloatingBallManager;
import com.iap.common.floating.model.StringBuilderUtil;
import com.iap.common.util.CommonUtils;
import com.xiaomi.billingclient.IBillingCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigLoadCallback extends IBillingCallback.Stub {
    public final IBillingClientImpl client;

    public ConfigLoadCallback(IBillingClientImpl client) {
        this.client = client;
    }

    /**
     * Stores the raw config before anything else. The floating ball is bound only when the client
     * supports the floating view.
     */
    @Override
    public final void onSuccess(String data) {
        Log.d(client.logTag, "loadConfig：originalJson = " + data);
        SdkConfigHolder.Holder.INSTANCE.originalJson = data;
        if (!client.isFloatUnsupported()) {
            FloatingBallManager.SingletonHolder.INSTANCE.bindActivity(client.activityRef, data);
        }
        // Collect the regions in which subscriptions are supported
        List<String> regionList;
        // Illegal JSON still assigns a list, the empty one, so supportedRegions is set to a
        // non-null list on this path too.
        if (CommonUtils.isJsonIllegal(data)) {
            regionList = Collections.emptyList();
        } else {
            ArrayList<String> parsedRegions = new ArrayList<>();
            try {
                // A missing or empty "subscribeRegionList" leaves the list empty, and
                // {"subscribeRegionList":["A","B"]} gives ["A","B"].
                JSONArray regionArray = new JSONObject(data).optJSONArray("subscribeRegionList");
                if (regionArray != null && regionArray.length() > 0) {
                    for (int i = 0; i < regionArray.length(); i++) {
                        parsedRegions.add(regionArray.getString(i));
                    }
                }
            } catch (JSONException ex) {
                // A parse error keeps the regions already added. For example, a failure at the
                // third entry leaves the first two in the list, and that list is still assigned
                // below.
                Log.d("e", StringBuilderUtil.newBuilder("parseSupportSubscribeRegionList fail ： ").append(ex.getMessage()).toString());
            }
            regionList = parsedRegions;
        }
        this.client.supportedRegions = regionList;
    }

    @Override
    public final void onFailure(int code, String message) {
        Log.d(client.logTag, message);
    }
}
