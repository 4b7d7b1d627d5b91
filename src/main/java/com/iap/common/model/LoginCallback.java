package com.iap.common.model;

import android.util.Log;

import com.iap.common.listener.JsCallbackListener;
import com.xiaomi.billingclient.IBillingCallback;

public final class LoginCallback extends IBillingCallback.Stub {
    public final IBillingClientImpl client;

    public final JsCallbackListener callback;

    public LoginCallback(IBillingClientImpl client, JsCallbackListener callback) {
        this.client = client;
        this.callback = callback;
    }

    /**
     * Logs, then forwards the raw data. On failure the code and message are dropped, because
     * JsCallbackListener.onFailure takes no arguments.
     */
    @Override
    public final void onSuccess(String data) {
        Log.d(client.logTag, "doLogin：onSuccess");
        this.callback.onSuccess(data);
    }

    @Override
    public final void onFailure(int code, String message) {
        Log.d(client.logTag, "doLogin：onFailure");
        this.callback.onFailure();
    }
}
