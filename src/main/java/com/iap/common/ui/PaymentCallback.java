/*
 * Hands the H5 launch result back to the payment activity. On success it stores the payment info
 * and tries to show the page; on failure it switches the activity to its error state with the
 * message.
 */
package com.iap.common.ui;

import com.iap.common.listener.ResultListener;

public final class PaymentCallback implements ResultListener {

  public final ClientPaymentWebActivity activity;

  public PaymentCallback(ClientPaymentWebActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onSuccess(String data) {
    this.activity.paymentInfo = data;
    ClientPaymentWebActivity.sendPaymentInfo(this.activity);
  }

  @Override
  public final void onFailure(int errorCode, String errorMsg) {
    this.activity.showError(errorMsg);
  }
}
