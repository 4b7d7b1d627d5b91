/*
 * Marks the payment page as loaded on both success and error, then lets sendPaymentInfo deliver
 * the payment info if it has already arrived.
 */
package com.iap.common.ui;

import com.iap.common.listener.WebViewLoadListener;

public final class PaymentLoadListener implements WebViewLoadListener {

  public final ClientPaymentWebActivity activity;

  public PaymentLoadListener(ClientPaymentWebActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onLoaded() {
    this.activity.pageLoaded = true;
    ClientPaymentWebActivity.sendPaymentInfo(this.activity);
  }

  @Override
  public final void onError() {
    this.activity.pageLoaded = true;
    ClientPaymentWebActivity.sendPaymentInfo(this.activity);
  }
}
