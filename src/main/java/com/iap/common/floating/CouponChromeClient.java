/*
 * When the coupon page closes its own window, this dismisses the shared coupon dialog manager's
 * popup.
 */
package com.iap.common.floating;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class CouponChromeClient extends WebChromeClient {
   @Override
   public final void onCloseWindow(WebView window) {
      super.onCloseWindow(window);
      CouponDialogManager.InstanceHolder.INSTANCE.dismiss();
   }
}
