/*
 * Runs a payment flow inside a web view and reports the outcome as a payment result broadcast.
 * onCreate loads the base page and, when extras exist, asks H5Bridge to run launchBillingFlow with
 * the sku, account, profile and webhook values. The page's load listener and the bridge callback
 * each call sendPaymentInfo, which shows the page only once pageLoaded and paymentInfo are both
 * set, whichever comes first. The cancelable flag is false while loading and turns true on error
 * or once the info is sent, which gates user cancels. onDestroy broadcasts the unknown code unless
 * finishWithResult ran first.
 */
package com.iap.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.iap.common.constants.ApiConstants;
import com.iap.common.floating.model.StringBuilderUtil;
import com.iap.common.model.H5Bridge;
import com.iap.common.util.CommonUtils;
import com.iap.common.web.SdkWebView;
import com.iap.sdk.billingclient.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientPaymentWebActivity extends Activity {

  public final String logTag = ClientPaymentWebActivity.class.getSimpleName();

  /**
   * Set only by finishWithResult; onDestroy checks it so that no second broadcast is sent.
   */
  public boolean normalExit;
  /**
   * Set on both load success and load error, so an error page still lets the info be delivered.
   */
  public boolean pageLoaded;
  /**
   * Starts true, but onCreate sets it false; showError and sendPaymentInfo set it true again.
   */
  public boolean cancelable = true;
  public SdkWebView webView;
  public ImageView closeButton;
  public TextView tipText;
  public RelativeLayout progressLayout;
  public ProgressBar progressBar;
  /**
   * Filled by PaymentCallback.onSuccess; while it is null or empty, sendPaymentInfo does nothing.
   */
  public String paymentInfo;
  public static int pendingCode;

  /**
   * Source-only annotation listing the status strings finishWithResult accepts. Any other string
   * sends no broadcast, but the activity still finishes.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface PayResultState {
    String UNKNOWN = "1";
    String SUCCESS = "2";
    String CANCEL = "3";
  }

  @Override
  public final void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(logTag, "onCreate");

    CommonUtils.setTransparentStatusBar(this);
    setContentView(R.layout.iap_dialog_activity_webview);
    webView = findViewById(R.id.web_view);
    progressLayout = findViewById(R.id.progress_layout);
    closeButton = findViewById(R.id.web_close);
    progressBar = findViewById(R.id.progress);
    tipText = findViewById(R.id.tip_text);
    cancelable = false;
    // Attached before loadUrl, so the listener is in place for this load.
    webView.setWebViewLoadListener(new PaymentLoadListener(this));
    webView.loadUrl(ApiConstants.baseUrl);

    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      H5Bridge bridge = H5Bridge.Holder.INSTANCE;
      String sku = bundle.getString("sku");
      String accountId = bundle.getString("obfuscatedAccountId");
      String profileId = bundle.getString("obfuscatedProfileId");
      String webhook = bundle.getString("webhook");
      PaymentCallback callback = new PaymentCallback(this);
      Log.d(bridge.logTag, "launchBillingFlowH5");
      JSONObject params = new JSONObject();
      // A JSONException is only printed, and the call goes ahead with whatever keys were already
      // put.
      try {
        params.put("sku", sku);
        params.put("obfuscatedAccountId", accountId);
        params.put("obfuscatedProfileId", profileId);
        params.put("webhook", webhook);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // The JSON text is quoted again as a JS string literal, so the page function receives one
      // string argument. For example, {"sku":"a"} becomes "{\"sku\":\"a\"}". The result comes back
      // through PaymentCallback.
      bridge.loadH5Url(
          StringBuilderUtil.newBuilder("javascript:window.launchBillingFlow(")
              .append(JSONObject.quote(params.toString()))
              .append(")")
              .toString(),
          callback);
    }
  }

  public final void userCancel() {
    Log.d(logTag, "userCancel-cancelable = " + cancelable);
    // While loading, cancelable is false, so the back key and the close button do nothing.
    if (cancelable) {
      finishWithResult(PayResultState.CANCEL, "");
    }
  }

  public final void finishWithResult(@PayResultState String status, String data) {
    // result codes: 9 unknown, 0 success with purchase data, 1 cancelled
    if (TextUtils.equals(status, PayResultState.UNKNOWN)) {
      CommonUtils.sendPaymentResultBroadcast(this, 9, new String[0]);
    } else if (TextUtils.equals(status, PayResultState.SUCCESS)) {
      CommonUtils.sendPaymentResultBroadcast(this, 0, new String[] {data});
    } else if (TextUtils.equals(status, PayResultState.CANCEL)) {
      CommonUtils.sendPaymentResultBroadcast(this, 1, new String[0]);
    }
    // normalExit is set before finish so that onDestroy sends no second broadcast.
    normalExit = true;
    finish();
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request 100 is handled. Result 200 forwards a non-empty bindInfo to the page, 300
    // passes the returned type to backPaymentPage, and any other result is ignored.
    if (requestCode == 100) {
      if (resultCode == 200) {
        final String bindData = data.getStringExtra("bindInfo");
        if (!TextUtils.isEmpty(bindData)) {
          webView.loadUrl("javascript:window.sendBindInfo(" + jsString(bindData) + ")");
        }
      } else if (resultCode == 300) {
        final String type = data.getStringExtra("type");
        Log.d(logTag, "type == " + type);
        webView.loadUrl("javascript:window.backPaymentPage(" + jsString(type) + ")");
      }
    }
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (webView.canGoBack()) {
        webView.goBack();
      } else {
        userCancel();
      }
      return false;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public final void onDestroy() {
    Log.d(logTag, "onDestroy.h5.mNormalExit == " + normalExit);
    // Any exit that did not go through finishWithResult is reported as unknown, code 9.
    if (!normalExit) {
      CommonUtils.sendPaymentResultBroadcast(this, 9, new String[0]);
    }
    super.onDestroy();
  }

  /**
   * Switches the loading screen to an error state. The close button appears and works because
   * cancelable is now true. The progress layout stays visible so it can show the tip text.
   */
  public final void showError(String tips) {
    cancelable = true;
    closeButton.setVisibility(View.VISIBLE);
    closeButton.setOnClickListener(view -> userCancel());
    tipText.setText(tips);
    progressBar.setVisibility(View.GONE);
  }

  // Hands the payment info to the page once both the page and the info are ready.
  public static void sendPaymentInfo(ClientPaymentWebActivity activity) {
    // Both callbacks call this, and only the one that arrives second passes the check. For
    // example, the page loads first while paymentInfo is null, so nothing happens; later onSuccess
    // sets the info, and the page is shown.
    if (activity.pageLoaded && !TextUtils.isEmpty(activity.paymentInfo)) {
      activity.cancelable = true;
      activity.progressBar.setVisibility(View.GONE);
      activity.hideView(activity.progressLayout);
      activity.webView.loadUrl(
          StringBuilderUtil.newBuilder("javascript:window.paymentInfo(")
              .append(jsString(activity.paymentInfo))
              .append(")")
              .toString());
      // The web view fades in from fully transparent over 500 ms while the progress layout fades
      // out.
      View view = activity.webView;
      view.setAlpha(0f);
      view.setVisibility(View.VISIBLE);
      view.animate().alpha(1f).setDuration(500).start();
    }
  }

  private static String jsString(String value) {
    return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
  }

  /**
   * The view is set GONE only after the 500 ms fade ends, so it keeps its place in the layout
   * during the fade.
   */
  public final void hideView(View view) {
    view.animate()
        .alpha(0f)
        .setDuration(500)
        .withEndAction(() -> view.setVisibility(View.GONE))
        .start();
  }
}
