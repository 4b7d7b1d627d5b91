package com.iap.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.iap.common.model.H5Bridge;
import com.iap.common.util.ExecutorHolder;
import com.iap.common.web.SdkWebView;
import com.xiaomi.billingclient.IBillingCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the provider's web pages (message, payment and bind pages; not rebuilt here).
 * Robolectric's WebView runs no JavaScript, so this reads what the library loads into a web view
 * ({@code javascript:window.querySkuList(...)} and the like, or a page URL) and answers through
 * the web view's JavaScript interface with the envelope {code, data, desc}, from the stand-in
 * service's catalogue. The payment page answers unpaid (cancel) unless a test's own call sets
 * {@link #purchase} (used once).
 */
public class StandInWebPages {
    private final StandInBillingService service;
    private final Map<WebView, String> served = new WeakHashMap<>();
    public String purchase;

    public StandInWebPages(StandInBillingService service) {
        this.service = service;
    }

    /**
     * Answers what was last loaded into the view, once; true when it answered something.
     */
    public boolean serve(WebView view) throws JSONException, android.os.RemoteException {
        String url = view == null ? null : shadowOf(view).getLastLoadedUrl();
        // Every loadUrl gets a new string, so identity tells a repeated request from one served.
        if (url == null || url == served.get(view)) {
            return false;
        }
        served.put(view, url);
        if (!url.startsWith("javascript:")) {
            shadowOf(view).getWebViewClient().onPageFinished(view, url);
            return true;
        }
        SdkWebView.JsBridge page = (SdkWebView.JsBridge) shadowOf(view).getJavascriptInterface(SdkWebView.JS_NAME);
        String call = url.substring("javascript:window.".length(), url.indexOf('('));
        String arg = url.substring(url.indexOf('(') + 1, url.lastIndexOf(')'));
        IBillingCallback answer = new IBillingCallback.Stub() {
            @Override
            public void onSuccess(String data) {
                try {
                    page.h5ToCallBack(new JSONObject().put("code", 0).put("data", new JSONObject(data)).toString());
                } catch (JSONException e) {
                    onFailure(6, e.getMessage());
                }
            }

            @Override
            public void onFailure(int code, String message) {
                page.h5ToCallBack("{\"code\":" + code + ",\"desc\":" + JSONObject.quote(message) + "}");
            }
        };
        switch (call) {
            case "querySkuList": {
                JSONObject request = new JSONObject(literal(arg));
                service.querySkuDetails(request.getString("skuType"), ids(request.getJSONArray("skuList")), answer);
                break;
            }
            case "queryPurchases": {
                List<String> orders = ids(new JSONObject(arg.substring(1, arg.length() - 1)).getJSONArray("orderList"));
                JSONArray found = new JSONArray();
                for (JSONObject held : service.purchases.values()) {
                    if (orders.contains(held.getString("orderId"))) {
                        found.put(held);
                    }
                }
                answer.onSuccess(new JSONObject().put("purchases", found).toString());
                break;
            }
            case "acknowledgePurchase":
                service.acknowledgePurchase(literal(arg), answer);
                break;
            case "consumePurchase":
                service.consumePurchase(literal(arg), answer);
                break;
            case "launchBillingFlow": {
                JSONObject request = new JSONObject(literal(arg));
                service.launchBillingFlow(request.getString("sku"), request.optString("obfuscatedAccountId"),
                        request.optString("obfuscatedProfileId"), answer);
                break;
            }
            case "paymentInfo":
                if (purchase == null) {
                    page.paymentResult("3", "");
                } else {
                    page.paymentResult("2", purchase);
                    purchase = null;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Runs the main looper and answers the bridge's web view and the given ones until nothing is
     * left, waiting for the library's background tasks (the web-mode setup) to finish.
     */
    public void settle(WebView... views) throws Exception {
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean answered = serve(H5Bridge.Holder.INSTANCE.webView);
            for (WebView view : views) {
                answered |= serve(view);
            }
            if (answered || ((ThreadPoolExecutor) ExecutorHolder.THREAD_POOL).getActiveCount() > 0) {
                quiet = 0;
            } else {
                quiet++;
                Thread.sleep(10);
            }
        }
    }

    /**
     * The first web view in the activity's window, or null.
     */
    public static WebView webViewOf(Activity activity) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof WebView) {
                return (WebView) view;
            }
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                    views.add(((ViewGroup) view).getChildAt(c));
                }
            }
        }
        return null;
    }

    private static String literal(String jsString) throws JSONException {
        return (String) new JSONTokener(jsString).nextValue();
    }

    private static List<String> ids(JSONArray array) throws JSONException {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getJSONObject(i).getString("id"));
        }
        return ids;
    }
}
