package com.iap.common.model;

import com.iap.common.listener.ResultListener;

/**
 * Dispatches an acknowledge outcome. Success always uses code 0 with a fixed message, and failure
 * passes the code and message through. client must be a BillingResultDispatcher, or the cast throws.
 */
public final class AcknowledgeCallback implements ResultListener {
    public final IBillingClientImpl client;

    public AcknowledgeCallback(IBillingClientImpl client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(String data) {
        BillingResultDispatcher impl = (BillingResultDispatcher) client;
        impl.notifyAcknowledged(impl.buildResult(0, "acknowledge purchase success"));
    }

    @Override
    public final void onFailure(int code, String message) {
        BillingResultDispatcher impl = (BillingResultDispatcher) client;
        impl.notifyAcknowledged(impl.buildResult(code, message));
    }
}
