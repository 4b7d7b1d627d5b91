/*
 * Drives the H5 page used in place of the billing service. Requests become javascript: URLs loaded
 * into one shared SdkWebView, and the page's answer goes to the ResultListener attached just
 * before loading. queryPurchasesH5 first prunes the locally stored unfinished orders and sends
 * only this app's order ids. IBillingClientImpl and H5LoadListener fill the webView field; until
 * then every request fails at once.
 */
package com.iap.common.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.iap.common.listener.ResultListener;
import com.iap.common.util.CommonUtils;
import com.iap.common.util.PrefsHelper;
import com.iap.common.web.SdkWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: H5模式下与webView交互
 */
public final class H5Bridge {
    public final String logTag = H5Bridge.class.getSimpleName();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public SdkWebView webView;

    /**
     * Holds the single bridge instance, which callers reach as Holder.INSTANCE.
     */
    public static final class Holder {
        public static final H5Bridge INSTANCE = new H5Bridge();
    }

    public final void queryPurchasesH5(Context context, String skuType, ResultListener listener) {
        Log.d(logTag, "queryPurchasesH5");
        //构建json
        JSONObject param = new JSONObject();
        try {
            param.put("skuType", skuType);
            String data = PrefsHelper.readValue(context, "unknown_orders");
            // With no stored orders the page is skipped, and an empty purchases response goes
            // straight to the client. The cast means the listener must be a ResultForwardCallback
            // on this path.
            if (CommonUtils.isAnyEmpty(data) || TextUtils.equals(data, "[]")) {
                ((ResultForwardCallback) listener).client.handleQueryPurchases("{purchases:[]}");
                return;
            }
            JSONArray oldUnFinishArray = new JSONArray(data);
            JSONArray newUnFinishArray = new JSONArray();
            for (int i = 0, length = oldUnFinishArray.length(); i < length; i++) {
                JSONObject obj = oldUnFinishArray.optJSONObject(i);
                // orderTime is compared with currentTimeMillis, so it is in milliseconds. A
                // missing value reads as 0, which makes the entry older than four days
                // (345,600,000 ms), so it is removed.
                long orderTime = obj.optLong("orderTime");
                String pkgName = obj.optString("pkg");
                //超过4天删除
                if (System.currentTimeMillis() - orderTime > 1000 * 60 * 60 * 24 * 4) {
                    // Removing shifts later entries down, so length and i step back to revisit
                    // index i. For example, removing index 0 of two entries makes the next pass
                    // check the former index 1.
                    oldUnFinishArray.remove(i);
                    --length;
                    --i;
                } else {
                    //过滤渠道包名
                    if (TextUtils.equals(pkgName, SdkConfigHolder.Holder.INSTANCE.packageName)) {
                        // Entries of other packages stay in storage but are not sent; each
                        // matching entry is sent as an object with only an id.
                        JSONObject newObj = new JSONObject();
                        newObj.put("id", obj.optString("orderId"));
                        newUnFinishArray.put(newObj);
                    }
                }
            }
            //保存清理后的订单数据
            PrefsHelper.saveValue(context, "unknown_orders", oldUnFinishArray.toString());
            // The pruned array was saved first, so expired orders are gone from storage even if
            // the page never answers.
            param.put("orderList", newUnFinishArray);
        } catch (JSONException e) {
            // On a JSON failure the query is still sent with whatever param holds so far.
            e.printStackTrace();
        }
        loadH5Url("javascript:window.queryPurchases('" + param + "')", listener);
    }

    /**
     * webView加载对应H5
     */
    public final void loadH5Url(String messageUrl, ResultListener listener) {
        // Fails on the caller's thread with code 6 when no webView exists yet.
        if (webView == null) {
            listener.onFailure(6, "request error,please check the network");
            return;
        }
        // WebView calls must run on the main thread. The callback is attached before loading so
        // that the page's answer reaches this listener.
        handler.post(() -> {
            webView.setH5ToCallBack(listener);
            webView.loadUrl(messageUrl);
        });
    }
}
