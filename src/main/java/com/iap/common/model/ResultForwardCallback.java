package com.iap.common.model;

import com.iap.common.listener.ResultListener;

import java.util.Collections;

public final class ResultForwardCallback implements ResultListener {
    public final IBillingClientImpl client;

    public ResultForwardCallback(IBillingClientImpl client) {
        this.client = client;
    }

    /**
     * Success passes the raw data unparsed. Failure dispatches a query result with an empty list,
     * never null. client must be a BillingResultDispatcher for the cast.
     */
    @Override
    public final void onSuccess(String data) {
        client.handleQueryPurchases(data);
    }

    @Override
    public final void onFailure(int code, String message) {
        BillingResultDispatcher impl = (BillingResultDispatcher) client;
        impl.notifyPurchases(impl.buildResult(code, message),
                Collections.emptyList());
    }
}
