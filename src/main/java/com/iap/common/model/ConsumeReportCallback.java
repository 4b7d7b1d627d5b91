/*
 * Takes the result of a remote consume call and reports cashier step 28 or 29. It then dispatches
 * a consume result that carries the purchase token on success, or an empty string on failure.
 */
package com.iap.common.model;

import com.xiaomi.billingclient.IBillingCallback;

public final class ConsumeReportCallback extends IBillingCallback.Stub {
    public final IBillingClientImpl client;

    public final String token;

    public ConsumeReportCallback(IBillingClientImpl client, String token) {
        this.client = client;
        this.token = token;
    }

    @Override
    public final void onSuccess(String data) {
        // The step is reported before the cast, so it is recorded even if client is not a
        // BillingResultDispatcher.
        client.reportCashierProcess(28);

        BillingResultDispatcher impl = (BillingResultDispatcher) client;
        impl.notifyConsumed(impl.buildResult(0, "consume purchase success"), token);
    }

    @Override
    public final void onFailure(int code, String message) {
        client.reportCashierProcess(29);
        BillingResultDispatcher impl = (BillingResultDispatcher) client;
        impl.notifyConsumed(impl.buildResult(code, message), "");
    }
}
