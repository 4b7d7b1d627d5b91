/*
 * Forwards the purchase extras from its own intent to an external payment activity started for
 * request 100, then turns that activity's answer into a payment result broadcast and finishes.
 * Progress steps 20 to 23 are reported through reportStep along the way. onActivityResult
 * broadcasts recognized answers and sets normalExit, and onDestroy sends code 9 whenever it did
 * not.
 */
package com.iap.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.iap.common.model.BillingResultDispatcher;
import com.iap.common.util.CommonUtils;
import com.iap.common.util.EventJsonBuilder;

public class ProxyBillingActivity extends Activity {

    public final String logTag = getClass().getSimpleName();

    public boolean normalExit;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance finishes at once instead of launching a second payment. Its
        // onDestroy still reports code 9, because normalExit is false.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        Log.d(logTag, "onCreate");
        reportStep(20);

        CommonUtils.setTransparentStatusBar(this);
        Intent intent = getIntent();
        try {
            if (intent != null) {
                reportStep(21);
                Intent intentToProviderSdk = CommonUtils.createServiceIntent(
                        "com.xiaomi.global.payment.PAYMENT",
                        "com.xiaomi.global.payment.PAYMENT_DISCOVER");
                // When nothing resolves the first action, a generic payment action is tried
                // instead. If that also fails to resolve, startActivityForResult throws, and the
                // catch below handles it.
                if (!CommonUtils.isIntentResolvable(this, intentToProviderSdk)) {
                    intentToProviderSdk.setAction("android.intent.action.PAYMENT");
                }
                intentToProviderSdk.putExtra("flag", "developer");
                intentToProviderSdk.putExtra("packageName", intent.getStringExtra("packageName"));
                intentToProviderSdk.putExtra("payInfo", intent.getStringExtra("payInfo"));
                intentToProviderSdk.putExtra("sdkVersionCode", 117);
                intentToProviderSdk.putExtra("sdkMode", 1);
                intentToProviderSdk.putExtra("skuType", intent.getStringExtra("skuType"));
                // All original extras are copied last, so a same-named key from the caller's
                // intent overrides the values set above. For example, a caller "flag" replaces
                // "developer".
                intentToProviderSdk.putExtras(intent.getExtras());
                startActivityForResult(intentToProviderSdk, 100);
                reportStep(22);
            }
        } catch (Exception e) {
            // A failed start is logged and reported, then the activity finishes and onDestroy
            // broadcasts 9.
            Log.d(logTag, "start launch fail = " + e.getMessage());
            reportStep(23);
            finish();
        }
    }

    @Override
    public final void onResume() {
        // The window is made non-focusable around super.onResume and the flag change, and focus is
        // given back once the immersive flags are set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.onResume();
        // sticky immersive full screen with status and navigation bars hidden
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result finishes the activity. Only result 200 with backFlag "cancel" or "payment"
        // sends a broadcast here; any other result is broadcast as 9 by onDestroy.
        if (requestCode == 100) {
            if (resultCode == 200 && data != null) {
                String flag = data.getStringExtra("backFlag");
                Log.d(logTag, "flag = " + flag);
                if (TextUtils.equals(flag, "cancel")) {
                    normalExit = true;
                    CommonUtils.sendPaymentResultBroadcast(this, 1, new String[0]);
                } else if (TextUtils.equals(flag, "payment")) {
                    normalExit = true;
                    String purchase = data.getStringExtra("purchase");
                    // A payment answer without purchase data is reported as unknown, code 9, not
                    // as success.
                    if (CommonUtils.isAnyEmpty(purchase)) {
                        CommonUtils.sendPaymentResultBroadcast(this, 9, new String[0]);
                    } else {
                        CommonUtils.sendPaymentResultBroadcast(this, 0, new String[] {purchase});
                    }
                }
            }
        }
        finish();
    }

    @Override
    public final void onDestroy() {
        Log.d(logTag, "onDestroy.mNormalExit == " + normalExit);
        if (!normalExit) {
            CommonUtils.sendPaymentResultBroadcast(this, 9, new String[0]);
        }
        super.onDestroy();
    }

    /**
     * Sends a "cashier_process" event to the service through the shared BillingResultDispatcher,
     * with JSON built from the step number.
     */
    public final void reportStep(int steps) {
        BillingResultDispatcher.Holder.INSTANCE.sendToService("cashier_process",
                EventJsonBuilder.buildReportJson(steps));
    }
}
