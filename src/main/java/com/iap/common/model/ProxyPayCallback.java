package com.iap.common.model;

import android.app.Activity;
import android.content.Intent;

import com.iap.common.ui.ProxyBillingActivity;
import com.xiaomi.billingclient.IBillingCallback;

public final class ProxyPayCallback extends IBillingCallback.Stub {
    public final IBillingClientImpl client;

    public final Activity activity;

    public ProxyPayCallback(IBillingClientImpl client, Activity activity) {
        this.client = client;
        this.activity = activity;
    }

    /**
     * Reports event 15, and showPaymentDialog runs before the activity is started. The raw response
     * travels as the "payInfo" extra, together with the caller's package name.
     */
    @Override
    public final void onSuccess(String data) {
        client.reportCashierProcess(15);
        client.showPaymentDialog();

        Intent intent = new Intent(activity, ProxyBillingActivity.class);
        intent.putExtra("packageName", activity.getPackageName());
        intent.putExtra("payInfo", data);
        activity.startActivity(intent);
    }

    @Override
    public final void onFailure(int code, String message) {
        // Reports event 16, then leaves failure handling entirely to the client.
        client.reportCashierProcess(16);
        client.notifyError(code, message);
    }
}
