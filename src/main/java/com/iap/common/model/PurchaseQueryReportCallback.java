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
        client.reportCashierProcess(13);

        client.handleSkuDetails(data);
    }

    @Override
    public final void a(int code, String message) {
        client.reportCashierProcess(14);
        BillingResultDispatcher impl = (BillingResultDispatcher) client;
        impl.notifySkuDetails(impl.buildResult(code, message), Collections.emptyList());
    }
}
