/*
 * Continues connection setup after the dispatch-mode notice. On success it sends a loadConfig
 * request naming the host package through the client's billingManager and passes a
 * ConfigLoadCallback to handle the answer. On failure it only logs, so no config is requested.
 */
package com.iap.common.model;

import android.util.Log;

import com.iap.common.constants.ApiConstants;
import com.xiaomi.billingclient.IBillingCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer to the dispatch-mode notice. Once the service has it, the remote config is loaded.
 */
public final class SendNetDataCallback extends IBillingCallback.Stub {
    public final IBillingClientImpl client;

    public SendNetDataCallback(IBillingClientImpl client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(String data) {
        Log.d(client.logTag, "notifyDispatchMode success");
        try {
            // Reads packageName from SdkConfigHolder, so it has to be set before this answer
            // arrives; an unset name is still sent as is.
            JSONObject request = new JSONObject().put("packageName", SdkConfigHolder.Holder.INSTANCE.packageName);
            client.billingManager.sendNetData(request.toString(), ApiConstants.loadConfigPath,
                    new ConfigLoadCallback(client));
        } catch (JSONException | android.os.RemoteException | RuntimeException e) {
            Log.d(client.logTag, "loadConfig fail = " + e.getMessage());
        }
    }

    @Override
    public final void onFailure(int code, String message) {
        Log.d(client.logTag, "notifyDispatchMode fail = " + message);
    }
}
