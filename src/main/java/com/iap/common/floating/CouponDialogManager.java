package com.iap.common.floating;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iap.common.floating.model.FloatingConfig;
import com.iap.common.util.CommonUtils;
import com.iap.common.util.DeviceInfo;
import com.iap.sdk.billingclient.R;

import java.lang.ref.WeakReference;

/**
 * Shows one coupon web window at a time over the activity. Dismissing removes it and reports to
 * the listener.
 */
public final class CouponDialogManager {
   @Nullable
   public CouponView dialogView;
   public WindowManager windowManager;
   public WeakReference<Activity> activityRef;
   public Application appContext;
   public final Handler handler = new Handler(Looper.getMainLooper());
   public FloatingConfig.PopupItem model;
   public FloatDismissListener callback;
   /** The pending auto-dismiss, removed by every dismiss so it cannot close a later window. */
   public final Runnable autoDismiss = this::dismiss;

   public final void showDelayed(@NonNull WeakReference<Activity> activityRef, @NonNull FloatingConfig.PopupItem model, @NonNull FloatDismissListener callback) {
      // show runs on the main looper after delayMillis.
      this.handler.postDelayed(() -> this.show(activityRef, model, callback), model.delayMillis);
   }

   /**
    * The listener is called once per show, by the first call after it, including when no view is
    * showing.
    */
   public final void dismiss() {
      this.handler.removeCallbacks(this.autoDismiss);
      CouponView dialogView = this.dialogView;
      if (dialogView != null) {
         // The view is removed only when attached, but the reference is cleared either way.
         if (dialogView.isAttachedToWindow()) {
            this.windowManager.removeViewImmediate(this.dialogView);
         }
         this.dialogView = null;
      }
      this.windowManager = null;
      FloatDismissListener callback = this.callback;
      if (callback != null) {
         callback.onDismiss();
         this.callback = null;
      }
   }

   public final void show(@NonNull WeakReference<Activity> activityRef, @NonNull FloatingConfig.PopupItem model, @NonNull FloatDismissListener callback) {
      // A new show replaces the current window, and that also fires the previous callback.
      if (this.dialogView != null) {
         this.dismiss();
      }
      this.callback = callback;
      this.activityRef = activityRef;
      Activity activity = activityRef.get();
      if (CommonUtils.isActivityGone(activity)) {
         return;
      }

      this.appContext = (Application)activity.getApplicationContext();
      this.windowManager = activity.getWindowManager();
      this.model = model;
      this.dialogView = new CouponView(this.appContext);
      // The coupon page is the popup's popupUrl.
      this.dialogView.webView.loadUrl(this.model.popupUrl);
      WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
      layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
      layoutParams.format = PixelFormat.TRANSPARENT;
      layoutParams.windowAnimations = R.style.Iap_Float_Center;
      Activity resultActivity = this.activityRef.get();
      // Layout in screen is set only for a fullscreen activity, so the window covers the same area.
      if (resultActivity != null && !DeviceInfo.isNotFullscreen(resultActivity)) {
         layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            layoutParams.setFitInsetsTypes(0);
         }
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      }

      // What is behind is dimmed by 60%. The window fills the screen and is centred.
      layoutParams.dimAmount = 0.6F;
      layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
      layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
      layoutParams.gravity = Gravity.CENTER;
      this.windowManager.addView(this.dialogView, layoutParams);
      this.dialogView.setOnCloseClickListener(view -> this.dismiss());
      // dismissTime is the auto-dismiss delay in milliseconds. Zero or less keeps the window until
      // it is closed.
      long autoDismissDelay = this.model.dismissTime;
      if (autoDismissDelay > 0L) {
         this.handler.postDelayed(this.autoDismiss, autoDismissDelay);
      }
   }

   public static final class InstanceHolder {
      public static final CouponDialogManager INSTANCE = new CouponDialogManager();
   }
}
