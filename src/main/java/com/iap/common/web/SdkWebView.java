/*
 * A WebView that loads the provider's pages and receives their answers through a JavaScript
 * bridge. A page load's success or main-frame error goes to loadListener. The message page's reply
 * is parsed and sent to h5Callback. The payment page's result first saves an unknown order to
 * preferences and then finishes the hosting ClientPaymentWebActivity. The bind flow opens
 * ClientExtraWebActivity for a result and returns its data, and the panel page's actions go to
 * FloatingBallManager. Both listeners are plain fields that the host must set before a page
 * answers.
 */
package com.iap.common.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.iap.common.floating.model.FloatingBallManager;
import com.iap.common.listener.ResultListener;
import com.iap.common.listener.WebViewLoadListener;
import com.iap.common.model.JsonParser;
import com.iap.common.model.SdkConfigHolder;
import com.iap.common.ui.ClientExtraWebActivity;
import com.iap.common.ui.ClientPaymentWebActivity;
import com.iap.common.util.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: The one web view of the SDK: JavaScript on, a page load listener, and the
 * JavaScript interface {@link #JS_NAME} through which the provider's pages answer.
 */
public class SdkWebView extends WebView {
    public static final String JS_NAME = "IapBridge";
    public final String logTag = SdkWebView.class.getSimpleName();
    /**
     * JavaScript interface methods run on a WebView background thread, while views and activities
     * may only be touched on the main thread, so every bridge call goes through this handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public WebViewLoadListener loadListener;
    /**
     * The request waiting for the message page's reply; each request replaces the previous one.
     */
    public ResultListener h5Callback;

    public SdkWebView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public SdkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // Registered in the constructor, before any page is loaded, because an interface added
        // later is only visible to pages loaded after it.
        addJavascriptInterface(new JsBridge(), JS_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadListener != null) {
                    loadListener.onLoaded();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures count; a failed image or script inside a page does not
                // report an error.
                if (request.isForMainFrame() && loadListener != null) {
                    loadListener.onError();
                }
            }
        });
    }

    public void setWebViewLoadListener(WebViewLoadListener listener) {
        loadListener = listener;
    }

    public void setH5ToCallBack(ResultListener listener) {
        h5Callback = listener;
    }

    /**
     * Keeps an order whose payment result is unknown, so a later web-mode purchases query asks
     * the page about it.
     */
    public static void saveUnknownOrder(Context context, String orderId) {
        // Read, append, write: an empty preference starts a new array, so the first call stores
        // [{orderId, orderTime, pkg}], with orderTime in epoch milliseconds; the same id saved
        // twice is appended twice.
        try {
            String saved = PrefsHelper.readValue(context, "unknown_orders");
            JSONArray orders = TextUtils.isEmpty(saved) ? new JSONArray() : new JSONArray(saved);
            orders.put(new JSONObject().put("orderId", orderId)
                    .put("orderTime", System.currentTimeMillis())
                    .put("pkg", SdkConfigHolder.Holder.INSTANCE.packageName));
            PrefsHelper.saveValue(context, "unknown_orders", orders.toString());
        } catch (JSONException e) {
            Log.d("e", "saveUnknownOrder fail : " + e.getMessage());
        }
    }

    /**
     * Called by the pages on a background thread; every call is handed to the main thread.
     */
    public final class JsBridge {
        /**
         * The message page's reply {code, data, desc} to the waiting request.
         */
        @JavascriptInterface
        public void h5ToCallBack(String response) {
            mainHandler.post(() -> {
                // Read on the main thread when the post runs, so the reply goes to the listener
                // set at that moment; it is not cleared afterwards, so later replies reach it too
                // until it is replaced.
                ResultListener listener = h5Callback;
                if (listener == null) {
                    return;
                }
                try {
                    JsonParser.parseResponse(response, listener);
                } catch (JSONException e) {
                    // The same code and message that parseResponse gives for text that is not
                    // JSON, as the tests show.
                    listener.onFailure(6, "response data format illegal");
                }
            });
        }

        /**
         * The payment page's result: status "1" unknown (data is the order id), "2" success (data
         * is the purchase JSON) or "3" cancel.
         */
        @JavascriptInterface
        public void paymentResult(String status, String data) {
            mainHandler.post(() -> {
                // Saved before finishing, so an unknown order is kept even when the view is not
                // hosted by ClientPaymentWebActivity.
                if (TextUtils.equals(status, ClientPaymentWebActivity.PayResultState.UNKNOWN)
                        && !TextUtils.isEmpty(data)) {
                    saveUnknownOrder(getContext(), data);
                }
                if (getContext() instanceof ClientPaymentWebActivity) {
                    ((ClientPaymentWebActivity) getContext()).finishWithResult(status, data);
                }
            });
        }

        /**
         * The payment page opens the bind page; its result comes back to the payment activity.
         */
        @JavascriptInterface
        public void openBindPage(String url, String type) {
            mainHandler.post(() -> {
                if (getContext() instanceof Activity) {
                    Activity activity = (Activity) getContext();
                    Intent intent = new Intent(activity, ClientExtraWebActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("type", type);
                    // Request code 100; the host activity's onActivityResult then sees the bind
                    // page's result code 200 and its bindInfo extra.
                    activity.startActivityForResult(intent, 100);
                }
            });
        }

        /**
         * The bind page's result, handed back to the payment page as result 200.
         */
        @JavascriptInterface
        public void bindResult(String bindInfo) {
            mainHandler.post(() -> {
                if (getContext() instanceof ClientExtraWebActivity) {
                    ClientExtraWebActivity activity = (ClientExtraWebActivity) getContext();
                    // Result code 200 rather than RESULT_OK, paired with request code 100 from
                    // openBindPage.
                    activity.setResult(200, new Intent().putExtra("bindInfo", bindInfo));
                    activity.finish();
                }
            });
        }

        /**
         * The panel page asks the provider app to open one of its pages.
         */
        @JavascriptInterface
        public void startAction(String userId, String action, String source) {
            // Arguments are passed on unchanged; the manager singleton decides what to open.
            mainHandler.post(() -> FloatingBallManager.SingletonHolder.INSTANCE.startAction(userId, action, source));
        }
    }
}
