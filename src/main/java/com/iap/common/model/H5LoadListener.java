/*
 * Reacts to the H5 page load by running the client's initTask on the thread pool, which releases
 * the H5 setup waiting on it. On error it also replaces the shared webView with a new SdkWebView
 * that reloads the page with no load listener attached.
 */
package com.iap.common.model;

import android.util.Log;

import com.iap.common.constants.ApiConstants;
import com.iap.common.listener.WebViewLoadListener;
import com.iap.common.util.ExecutorHolder;
import com.iap.common.web.SdkWebView;

/**
 * @description: IAP_SDK：H5页面加载结果监听
 */
public final class H5LoadListener implements WebViewLoadListener {
    public final IBillingClientImpl client;

    public H5LoadListener(IBillingClientImpl client) {
        this.client = client;
    }

    @Override
    public void onLoaded() {
        Log.d(client.logTag, "initH5WebVie.success");
        ExecutorHolder.THREAD_POOL.execute(client.initTask);
    }

    @Override
    public void onError() {
        Log.d(client.logTag, "initH5WebVie.error");
        // Setup continues even when the page failed. A FutureTask runs its body only once, so any
        // later run does nothing.
        ExecutorHolder.THREAD_POOL.execute(client.initTask);
        //重新创建webView并加载页面
        H5Bridge bridge = H5Bridge.Holder.INSTANCE;
        Log.d(bridge.logTag, "initH5WebView");
        bridge.webView = new SdkWebView(client.context);
        bridge.webView.loadUrl(ApiConstants.messageUrl);
    }
}
