/*
 * Stateless static helpers used across the library: null and empty checks over varargs, a lenient
 * check of JSON shape, and intents aimed at the provider app recorded in SdkConfigHolder. It also
 * holds a status bar adjustment and the local broadcast that reports a payment result.
 * createServiceIntent depends on connectPackage having been set by a bind.
 */
package com.iap.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.iap.common.constants.ApiConstants;
import com.iap.common.model.SdkConfigHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Small static helpers for null checks, JSON checks, intents to the provider app and the local
 * payment result broadcast.
 */
public final class CommonUtils {
    private static final String TAG = "CommonUtils";

    private CommonUtils() {
    }

    /**
     * Returns true when the activity is null, finishing or already destroyed.
     */
    public static boolean isActivityGone(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Returns true when any of the given objects is null.
     */
    public static boolean isAnyNull(Object... objects) {
        // Returns on the first null; no arguments give false. Passing a null array itself, as in
        // isAnyNull((Object[]) null), throws.
        for (Object object : objects) {
            if (object == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when any of the given strings is null or empty.
     */
    public static boolean isAnyEmpty(String... values) {
        // No arguments give false, e.g. isAnyEmpty() is false while isAnyEmpty("a", "") is true.
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the string is null or empty.
     */
    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }

    /**
     * Returns true when the text is empty or does not parse as a JSON object or array. The
     * parser is lenient, so unquoted keys such as {purchases:[]} count as legal.
     */
    public static boolean isJsonIllegal(String json) {
        if (TextUtils.isEmpty(json)) {
            return true;
        }
        try {
            // Reads only the first value, so text after a complete value is ignored: "{}x" counts
            // as legal, while a bare 42 or a quoted string is illegal.
            Object value = new JSONTokener(json).nextValue();
            return !(value instanceof JSONObject || value instanceof JSONArray);
        } catch (JSONException e) {
            return true;
        }
    }

    /**
     * Builds an intent for the provider app of the last bind: the main app gets action, any
     * other app gets discoverAction. The package is set when one is known.
     */
    public static Intent createServiceIntent(String action, String discoverAction) {
        String connectPackage = SdkConfigHolder.Holder.INSTANCE.connectPackage;
        // A connectPackage equal to ApiConstants.packageName picks action. Any other package,
        // including none before a bind, picks discoverAction.
        Intent intent = new Intent(TextUtils.equals(connectPackage, ApiConstants.packageName)
                ? action : discoverAction);
        // With no package the intent stays implicit, so any app that answers the action can
        // resolve it.
        if (!TextUtils.isEmpty(connectPackage)) {
            intent.setPackage(connectPackage);
        }
        return intent;
    }

    /**
     * Returns true when at least one activity can handle the intent.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        // Flags 0 means a default query; an empty result list gives false.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Makes the status bar transparent and lets the content draw behind it.
     */
    public static void setTransparentStatusBar(Activity activity) {
        // Below Lollipop nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The translucent flag is cleared because the status bar colour set below has no
            // effect while that flag is on.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // LAYOUT_FULLSCREEN lets the content extend under the status bar. LAYOUT_STABLE keeps
            // the insets the same when the system bars show or hide.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Sends the payment result to the local purchase receiver: code 0 success, 1 user
     * cancelled, anything else an unknown result.
     */
    public static void sendPaymentResultBroadcast(Context context, int code, String[] purchases) {
        Log.d(TAG, "sendPaymentResultBroadcast code = " + code);
        String message;
        // Codes 2 and -1 both send "unknown result", but the code itself is still put in the
        // intent unchanged.
        if (code == 0) {
            message = "purchase success";
        } else if (code == 1) {
            message = "user canceled";
        } else {
            message = "unknown result";
        }
        // A local broadcast, so only receivers registered with LocalBroadcastManager in this
        // process for this exact action see it.
        Intent intent = new Intent("com.xiaomi.launch.billing.local.broad.action");
        intent.putExtra("code", code);
        intent.putExtra("purchases", purchases);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
