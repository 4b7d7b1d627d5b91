package com.iap.common.model;

import com.iap.common.listener.ResultListener;

import java.util.Collections;

public final class PurchaseQueryCallback implements ResultListener {
    public final IBillingClientImpl client;

    public PurchaseQueryCallback(IBillingClientImpl client) {
        this.client = client;
    }

    /**
     * Success passes the raw data unparsed. Failure dispatches the code with an empty list, never
     * null. client must be a BillingResultDispatcher for the cast.
     */
    @Override
    public final void onSuccess(String data) {
        client.handleSkuDetails(data);
    }

    @Override
    public final void onFailure(int code, String message) {
        BillingResultDispatcher impl = (BillingResultDispatcher) client;
        impl.notifySkuDetails(impl.buildResult(code, message), Collections.emptyList());
    }
}
