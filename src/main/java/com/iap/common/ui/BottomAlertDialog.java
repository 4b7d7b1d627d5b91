/*
 * Shows a message dialog pinned to the bottom edge of the screen, filled from an AlertParams
 * object that the caller must assign to params before show, because onCreate reads it right after
 * inflating the layout. Only texts that are non-null get their view set VISIBLE and filled. Each
 * button calls its listener with the matching DialogInterface button constant and then dismisses
 * the dialog. The cancelable flag governs both the back key and touches outside the window.
 */
package com.iap.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.iap.sdk.billingclient.R;

public final class BottomAlertDialog extends Dialog {

  public AlertParams params;

  public TextView titleView;
  public TextView messageView;
  public Button cancelButton;
  public Button confirmButton;

  public BottomAlertDialog(Context context) {
    super(context);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    if (getWindow() != null) {
      // The no-title feature has to be requested before setContentView, which is why it comes
      // first.
      getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    setContentView(R.layout.iap_alert_dialog_view);

    titleView = findViewById(R.id.alertTitle);
    messageView = findViewById(R.id.message);
    cancelButton = findViewById(R.id.button1);
    confirmButton = findViewById(R.id.button2);

    // bindParams needs the four views found just above, so it must run after them.
    bindParams();
    // The window is stretched to full width whatever width the params held, and its height follows
    // the content.
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    if (getWindow() != null) {
      getWindow().setLayout(params.width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    getWindow().setBackgroundDrawableResource(R.drawable.iap_alert_bottom_dialog_bg);
  }

  public final void bindParams() {
    if (titleView != null) {
      // this dialog never carries a title
      titleView.setVisibility(View.GONE);
    }

    if (null != this.params.message) {
      messageView.setVisibility(View.VISIBLE);
      messageView.setText(this.params.message);
    }

    if (null != this.params.cancelText) {
      cancelButton.setVisibility(View.VISIBLE);
      cancelButton.setText(this.params.cancelText);

      // The listener is copied to a local at bind time, so later changes to params do not reach
      // this button.
      final OnClickListener cancelListener = this.params.cancelListener;
      cancelButton.setOnClickListener(
          view -> {
            if (cancelListener != null) {
              cancelListener.onClick(BottomAlertDialog.this, DialogInterface.BUTTON_NEGATIVE);
            }
            dismiss();
          });
    }

    if (null != this.params.confirmText) {
      confirmButton.setVisibility(View.VISIBLE);
      confirmButton.setText(this.params.confirmText);

      final OnClickListener confirmListener = this.params.confirmListener;
      confirmButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (confirmListener != null) {
                confirmListener.onClick(BottomAlertDialog.this, DialogInterface.BUTTON_POSITIVE);
              }
              dismiss();
            }
          });
    }

    setCancelable(this.params.cancelable);
    setCanceledOnTouchOutside(this.params.cancelable);
  }

  /**
   * Caller-filled settings that bindParams reads once. Width starts at MATCH_PARENT, and onCreate
   * sets it to that value again anyway.
   */
  public static final class AlertParams {
    public CharSequence message;
    public CharSequence cancelText;
    public CharSequence confirmText;
    public DialogInterface.OnClickListener cancelListener;
    public DialogInterface.OnClickListener confirmListener;
    public boolean cancelable;
    public int width;

    public AlertParams() {
      width = ViewGroup.LayoutParams.MATCH_PARENT;
    }
  }
}
