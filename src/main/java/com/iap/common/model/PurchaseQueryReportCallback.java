/*
 * Handles the result of a remote SKU details query and reports cashier step 13 or 14. It then
 * hands the raw data to the client on success, or dispatches the failure with an empty list.
 */
package com.iap.common.model;

import com.xiaomi.billingclient.IBillingCallback;

import java.util.Collections;

public final class PurchaseQueryReportCallback extends IBillingCallback.Stub {
    public final IBillingClientImpl client;

    public PurchaseQueryReportCallback(IBillingClientImpl client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(String data) {
        // The step is reported before handleSkuDetails runs, so it is recorded first whatever
        // happens with the data.
        client.reportCashierProcess(13);

        client.handleSkuDetails(data);
    }

    @Override
    public final void onFailure(int code, String message) {
        client.reportCashierProcess(14);
        BillingResultDispatcher impl = (BillingResultDispatcher) client;
        impl.notifySkuDetails(impl.buildResult(code, message), Collections.emptyList());
    }
}
