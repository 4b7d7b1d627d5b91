/*
 * Forwards a remote login result to a JsCallbackListener without logging. Success passes the data
 * through, and failure drops the code and message because the listener's onFailure takes no
 * arguments.
 */
package com.iap.common.model;

import com.iap.common.listener.JsCallbackListener;
import com.xiaomi.billingclient.IBillingCallback;

public final class PlainLoginCallback extends IBillingCallback.Stub {
    public final JsCallbackListener callback;

    public PlainLoginCallback(JsCallbackListener callback) {
        this.callback = callback;
    }

    @Override
    public final void onSuccess(String data) {
        this.callback.onSuccess(data);
    }

    @Override
    public final void onFailure(int code, String message) {
        this.callback.onFailure();
    }
}
