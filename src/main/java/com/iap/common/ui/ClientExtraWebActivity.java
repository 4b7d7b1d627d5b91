/*
 * Shows the web page named by the "url" intent extra under a header bar with a back button, and
 * finishes at once when that extra is null or empty. The "type" extra decides how leaving works.
 * For "1" or "3", goBack shows a bottom retain dialog instead of finishing, and only the dialog's
 * cancel button finishes the activity. The hardware back key first walks the web view's history
 * and reaches goBack only when there is no page left to go back to. For type "1", cancelling sets
 * result 300 carrying the type, matching the 300 branch in
 * ClientPaymentWebActivity.onActivityResult.
 */
package com.iap.common.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.iap.common.util.CommonUtils;
import com.iap.common.web.SdkWebView;
import com.iap.sdk.billingclient.R;

public class ClientExtraWebActivity extends Activity {

  public final String logTag = ClientExtraWebActivity.class.getSimpleName();

  public ImageView backButton;
  public View webViewHead;
  public SdkWebView webView;

  public LinearLayout layout;
  /**
   * Kept from the intent so goBack and the retain dialog can branch on it; it is null when the
   * extra is absent.
   */
  public String type;

  @Override
  public final void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(logTag, "onCreate");

    CommonUtils.setTransparentStatusBar(this);
    setContentView(R.layout.iap_activity_webview);
    layout = findViewById(R.id.iap_view_layout);
    webViewHead = findViewById(R.id.web_view_head);
    backButton = findViewById(R.id.bar_back);
    webView = findViewById(R.id.web_view);

    layout.setBackgroundColor(getResources().getColor(R.color.color_bg));
    webViewHead.setVisibility(View.VISIBLE);
    backButton.setOnClickListener(new BackClickListener(this));

    Intent intentRaw = getIntent();
    String url = intentRaw.getStringExtra("url");
    type = intentRaw.getStringExtra("type");
    if (TextUtils.isEmpty(url)) {
      finish();
      return;
    }
    webView.loadUrl(url);
  }

  public final void goBack() {
    Log.d(logTag, "goBack");
    // TextUtils.equals accepts null, so a missing type just falls through to finish.
    if (TextUtils.equals(type, "1") || TextUtils.equals(type, "3")) {
      showRetainDialog();
    } else {
      finish();
    }
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (webView.canGoBack()) {
        webView.goBack();
      } else {
        goBack();
      }
      // For the back key, super.onKeyDown is never called, so the branch above is the whole
      // handling here.
      return false;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  public final void showRetainDialog() {
    String content = getResources().getString(R.string.iap_retain_message);
    String cancel = getResources().getString(R.string.iap_pay_cancel);
    String ok = getResources().getString(R.string.iap_pay_continue);
    DialogInterface.OnClickListener cancelListener =
        (dialog, which) -> {
          if (TextUtils.equals(type, "1")) {
            // 300 tells the payment page that the bind flow was left
            setResult(300, new Intent().putExtra("type", type));
          }
          finish();
        };
    // The confirm button only dismisses the dialog, which leaves the user on the page.
    DialogInterface.OnClickListener okListener = (dialog, which) -> {};

    BottomAlertDialog.AlertParams params = new BottomAlertDialog.AlertParams();
    params.message = content;
    // The dialog is not cancelable, so the back key and outside touches cannot close it; the user
    // must pick one of the two buttons.
    params.cancelable = false;
    params.cancelText = cancel;
    params.cancelListener = cancelListener;
    params.confirmText = ok;
    params.confirmListener = okListener;
    BottomAlertDialog dialog = new BottomAlertDialog(this);
    // params must be set before show, because the dialog's onCreate reads it.
    dialog.params = params;
    dialog.show();
  }
}
