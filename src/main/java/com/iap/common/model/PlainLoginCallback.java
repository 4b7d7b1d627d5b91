package com.iap.common.model;

import com.iap.common.listener.JsCallbackListener;

/**
 * Same forwarding as LoginCallback, but without logging or a client reference. The failure code
 * and message are dropped.
 */
public final class PlainLoginCallback extends com.xiaomi.billingclient.b.a {
    public final JsCallbackListener callback;

    public PlainLoginCallback(JsCallbackListener callback) {
        this.callback = callback;
    }

    @Override
    public final void a(String data) {
        this.callback.onSuccess(data);
    }

    @Override
    public final void a(int code, String message) {
        this.callback.onFailure();
    }
}
