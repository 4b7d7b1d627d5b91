package com.iap.common.model;

import com.iap.common.listener.ResultListener;

public final class ConsumeCallback implements ResultListener {
    public final IBillingClientImpl client;

    public final String token;

    public ConsumeCallback(IBillingClientImpl client,
            String token) {
        this.client = client;
        this.token = token;
    }

    /**
     * The token is passed on only on success. Failure dispatches "" in its place. client must be a
     * BillingResultDispatcher, or the cast throws.
     */
    @Override
    public final void onSuccess(String data) {
        BillingResultDispatcher impl = (BillingResultDispatcher) client;
        impl.notifyConsumed(impl.buildResult(0, "consume purchase success"), token);
    }

    @Override
    public final void onFailure(int code, String message) {
        BillingResultDispatcher impl = (BillingResultDispatcher) client;
        impl.notifyConsumed(impl.buildResult(code, message), "");
    }
}
