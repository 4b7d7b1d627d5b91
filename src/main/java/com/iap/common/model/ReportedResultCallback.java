/*
 * Handles the result of a remote purchases query and reports cashier step 24 or 25. It then passes
 * the raw data to the client's purchase handling on success, or dispatches the failure code with
 * an empty purchase list.
 */
package com.iap.common.model;

import com.xiaomi.billingclient.IBillingCallback;

import java.util.Collections;

public final class ReportedResultCallback extends IBillingCallback.Stub {
    public final IBillingClientImpl client;

    public ReportedResultCallback(IBillingClientImpl client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(String data) {
        client.reportCashierProcess(24);
        client.handleQueryPurchases(data);
    }

    @Override
    public final void onFailure(int code, String message) {
        client.reportCashierProcess(25);
        // The cast throws if client is not a BillingResultDispatcher, but step 25 has already been
        // reported by then.
        BillingResultDispatcher impl = (BillingResultDispatcher) client;
        impl.notifyPurchases(impl.buildResult(code, message), Collections.emptyList());
    }
}
