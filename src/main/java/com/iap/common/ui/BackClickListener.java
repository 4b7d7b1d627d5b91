/*
 * Passes a click on the web page's back button to ClientExtraWebActivity.goBack.
 */
package com.iap.common.ui;

import android.view.View;

public final class BackClickListener implements View.OnClickListener {

  public final ClientExtraWebActivity activity;

  public BackClickListener(ClientExtraWebActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    activity.goBack();
  }
}
