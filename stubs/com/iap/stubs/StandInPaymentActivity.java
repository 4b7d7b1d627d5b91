package com.iap.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the provider app's payment and subscription-centre pages (not rebuilt here): it
 * answers at once with result 200 and backFlag "cancel" (unpaid), or with backFlag "payment" and
 * the purchase that a test's own call put in {@link #purchase} (used once).
 */
public class StandInPaymentActivity extends Activity {
    public static String purchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (purchase == null) {
            result.putExtra("backFlag", "cancel");
        } else {
            result.putExtra("backFlag", "payment").putExtra("purchase", purchase);
            purchase = null;
        }
        setResult(200, result);
        finish();
    }
}
