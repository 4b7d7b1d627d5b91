/*
 * Takes the result of a remote acknowledge call, reports a cashier process step, then dispatches a
 * billing result through the client's acknowledge notification. The data returned on success is
 * ignored.
 */
package com.iap.common.model;

import com.xiaomi.billingclient.IBillingCallback;

public final class AcknowledgeReportCallback extends IBillingCallback.Stub {
    public final IBillingClientImpl client;

    public AcknowledgeReportCallback(IBillingClientImpl client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(String data) {
        // The step is reported before the cast below, so it is recorded even if client is not a
        // BillingResultDispatcher and the cast throws.
        client.reportCashierProcess(26);
        BillingResultDispatcher impl = (BillingResultDispatcher) client;
        impl.notifyAcknowledged(impl.buildResult(0, "acknowledge purchase success"));
    }

    @Override
    public final void onFailure(int code, String message) {
        client.reportCashierProcess(27);
        BillingResultDispatcher impl = (BillingResultDispatcher) client;
        impl.notifyAcknowledged(impl.buildResult(code, message));
    }
}
