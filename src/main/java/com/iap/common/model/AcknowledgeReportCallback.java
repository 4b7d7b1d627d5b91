package com.iap.common.model;

public final class AcknowledgeReportCallback extends com.xiaomi.billingclient.b.a {
    public final IBillingClientImpl client;

    public AcknowledgeReportCallback(IBillingClientImpl client) {
        this.client = client;
    }

    /**
     * Reports event 26 before dispatching; the overload below reports 27. Otherwise this behaves
     * exactly like AcknowledgeCallback, including the cast of client.
     */
    @Override
    public final void a(String data) {
        client.reportEvent(26);
        BillingClientImpl impl = (BillingClientImpl) client;
        impl.dispatchResult(impl.buildResult(0, "acknowledge purchase success"));
    }

    @Override
    public final void a(int code, String message) {
        client.reportEvent(27);
        BillingClientImpl impl = (BillingClientImpl) client;
        impl.dispatchResult(impl.buildResult(code, message));
    }
}
