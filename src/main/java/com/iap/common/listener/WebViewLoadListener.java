package com.iap.common.listener;

/**
 * @description: 页面加载状态监听
 */
public interface WebViewLoadListener {
      /**
       * webView加载成功
       */
      void onLoaded();

      /**
       * webView加载失败
       */
      void onError();
}
