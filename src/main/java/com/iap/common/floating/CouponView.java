/*
 * Builds the coupon popup's content: a rounded layout inflated with a web view and a close button.
 * The web view gets a chrome client that dismisses the shared coupon dialog manager when the page
 * closes its window. The caller supplies the close button's listener. A back key press reaches the
 * same dismissal through key dispatch.
 */
package com.iap.common.floating;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iap.common.web.SdkWebView;
import com.iap.sdk.billingclient.R;

public final class CouponView extends RoundCornerLayout {
   public final SdkWebView webView;
   public final ImageView closeButton;

   public CouponView(@NonNull Context context) {
      super(context);
      // The layout is inflated into this view itself, so both child views can be found just below.
      View.inflate(context, R.layout.iap_float_coupon_view, this);
      this.webView = this.findViewById(R.id.coupon_web_view);
      this.closeButton = this.findViewById(R.id.close);
      this.initWebView();
   }

   public final void initWebView() {
      this.webView.setWebChromeClient(new CouponChromeClient());
   }

   public void setOnCloseClickListener(@Nullable View.OnClickListener listener) {
      this.closeButton.setOnClickListener(listener);
   }

   @Override
   public final boolean dispatchKeyEvent(KeyEvent event) {
      // Back on key-down closes the window and is consumed, so it does not reach the
      // activity.
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
         CouponDialogManager.InstanceHolder.INSTANCE.dismiss();
         return true;
      }
      return super.dispatchKeyEvent(event);
   }
}
