package com.iap.common.model;

import java.util.Collections;

public final class PurchaseQueryReportCallback extends com.xiaomi.billingclient.b.a {
    public final IBillingClientImpl client;

    public PurchaseQueryReportCallback(IBillingClientImpl client) {
        this.client = client;
    }

    /**
     * Reports event 13 before handling; the overload below reports 14. Otherwise this matches
     * PurchaseQueryCallback.
     */
    @Override
    public final void a(String data) {
        client.reportEvent(13);

        client.handlePurchaseResult(data);
    }

    @Override
    public final void a(int code, String message) {
        client.reportEvent(14);
        BillingClientImpl impl = (BillingClientImpl) client;
        impl.dispatchPurchaseResult(impl.buildResult(code, message), Collections.emptyList());
    }
}
