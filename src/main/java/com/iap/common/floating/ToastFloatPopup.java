/*
 * Shows a small image toast at the top center of the screen above the activity, closed by timer,
 * close button, image click, Back in the view or a new show. showWithDelay posts show on the main
 * thread. show closes any earlier toast, adds the view to the activity's WindowManager and logs an
 * exposure event. dismiss removes it, fires the caller's listener once and logs an end event with
 * the duration. Clicking the image closes the toast and may open a web panel or web activity.
 */
package com.iap.common.floating;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iap.common.floating.model.FloatingBallManager;
import com.iap.common.floating.model.FloatingConfig;
import com.iap.common.model.BillingResultDispatcher;
import com.iap.common.util.CommonUtils;
import com.iap.sdk.billingclient.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class ToastFloatPopup {

    /**
     * Main-looper handler for delayed shows and the auto-dismiss, so both run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The pending auto-dismiss, removed by every dismiss so it cannot close a later popup. */
    public final Runnable autoDismiss = this::dismiss;
    /**
     * dismiss removes only autoDismiss, so a show posted here still runs if dismiss is called
     * during the delay.
     */
    public final void showWithDelay(@NonNull WeakReference<Activity> activityRef,
                              FloatingConfig.PopupItem config,
                              @NonNull final FloatDismissListener callback) {
        handler.postDelayed(() -> show(activityRef, config, callback), config.delayMillis);
    }

    /**
     * Application context the toast view is built with; kept after dismiss and read by
     * createLayoutParams for the top offset.
     */
    public Application application;
    /**
     * WindowManager of the activity the view is added to; dismiss uses it to remove the view, then
     * clears it.
     */
    public WindowManager windowManager;
    @Nullable
    public FloatToastView toastView;
    /**
     * Config of the last show, still readable after dismiss so the click handlers can log its
     * popUpId and jump.
     */
    public FloatingConfig.PopupItem config;

    /**
     * 0 until show finishes and again after dismiss logs its end event; shown at 2000 and
     * dismissed at 6500 gives a duration of 4500 ms.
     */
    public long startTime;

    public final void show(@NonNull WeakReference<Activity> activityRef,
                       FloatingConfig.PopupItem config,
                       @NonNull final FloatDismissListener callback) {
        // Replacing an earlier toast fires its listener and logs its end before the new state is
        // set.
        if (toastView != null) {
            dismiss();
        }

        // Set before the activity check, so when show returns early the next dismiss still calls
        // it.
        this.callback = callback;

        Activity activity = activityRef.get();
        // With the activity gone nothing is built and config keeps its old value.
        if (CommonUtils.isActivityGone(activity)) {
            return;
        }

        application = (Application) activity.getApplicationContext();
        windowManager = activity.getWindowManager();

        this.config = config;
        toastView = new FloatToastView(application);
        // The toast has its own image, toastImage.
        toastView.setImageUrl(this.config.toastImage);
        toastView.setOnImageClickListener(this::onImageClick);
        toastView.setOnCloseClickListener(this::onCloseClick);

        // A positive dismissTime auto-dismisses after that many milliseconds. Otherwise the toast
        // stays until it is closed or Back is pressed.
        if (this.config.dismissTime > 0) {
            // For example a dismissTime of 3000 closes the toast 3 s after show.
            handler.postDelayed(autoDismiss, this.config.dismissTime);
        }

        windowManager.addView(toastView, createLayoutParams());

        // Exposure event with category toast and the popup's popUpId; a JSONException is only
        // printed.
        JSONObject eventMap = new JSONObject();
        try {
            eventMap.put("event_name", "cashier_page_exposure");
            eventMap.put("cashier_page_type", "float_popup");
            eventMap.put("cashier_page_category", "toast");
            eventMap.put("cashier_card_id", this.config.popUpId);
            
            BillingResultDispatcher.Holder.INSTANCE.sendToService("cashier_page_exposure", eventMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Recorded after addView and the event, so the duration counts from when the view was
        // added.
        startTime = System.currentTimeMillis();
    }

    /**
     * Can be called with nothing shown. The listener fires once per show and the end event once
     * per exposure, on the first call after it.
     */
    public final void dismiss() {
        handler.removeCallbacks(autoDismiss);
        if (toastView != null) {
            if (toastView.isAttachedToWindow()) {
                // Removed synchronously, so the view is gone before the listener runs.
                windowManager.removeViewImmediate(toastView);
            }
            toastView = null;
        }
        windowManager = null;
        if (callback != null) {
            callback.onDismiss();
            callback = null;
        }

        if (startTime > 0) {
            JSONObject eventMap = new JSONObject();
            try {
                eventMap.put("event_name", "cashier_page_end");
                eventMap.put("cashier_page_type", "float_popup");
                eventMap.put("cashier_page_category", "toast");
                eventMap.put("cashier_card_id", config.popUpId);
                eventMap.put("duration", System.currentTimeMillis() - startTime);
                
                BillingResultDispatcher.Holder.INSTANCE.sendToService("cashier_page_end", eventMap);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startTime = 0;
        }
    }

    /**
     * Dismisses first, then jumpType 1 opens jumpUrl in the floating web panel and 2 in the web
     * activity; other values only close the toast. The click is logged with item_type toast.
     */
    private void onImageClick(View v) {
        dismiss();
        // open the web panel or the web activity
        if (config.jumpType == 1) {
            WebFloatPopup.SingletonHolder.INSTANCE.show(config.jumpUrl);
        } else if (config.jumpType == 2) {
            FloatingBallManager.SingletonHolder.INSTANCE.openWebActivity(config.jumpUrl);
        }

        JSONObject eventMap = new JSONObject();
        try {
            eventMap.put("event_name", "cashier_item_click");
            eventMap.put("cashier_page_type", "float_popup");
            eventMap.put("cashier_page_category", "toast");
            eventMap.put("cashier_card_id", config.popUpId);
            eventMap.put("item_type", "toast");
            
            BillingResultDispatcher.Holder.INSTANCE.sendToService("cashier_item_click", eventMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the toast and logs a click with item_type close_button; no jump is made.
     */
    private void onCloseClick(View v) {
        dismiss();

        JSONObject eventMap = new JSONObject();
        try {
            eventMap.put("event_name", "cashier_item_click");
            eventMap.put("cashier_page_type", "float_popup");
            eventMap.put("cashier_page_category", "toast");
            eventMap.put("cashier_card_id", config.popUpId);
            eventMap.put("item_type", "close_button");
            
            BillingResultDispatcher.Holder.INSTANCE.sendToService("cashier_item_click", eventMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Small window at the top center: WRAP_CONTENT size, offset down by the d30 dimension in
     * pixels, no dimming, and FLAG_NOT_FOCUSABLE so key focus stays with the activity window.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        lp.y = application.getResources().getDimensionPixelSize(R.dimen.d30);

        lp.format = PixelFormat.TRANSPARENT;
        lp.windowAnimations = R.style.Iap_Float_Toast;
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        return lp;
    }

    /**
     * Listener for the current show; null once dismiss has called it.
     */
    public FloatDismissListener callback;

    /**
     * Shared instance, also reached by the Back handling in FloatToastView.
     */
    public static final class SingletonHolder {
        public static final ToastFloatPopup INSTANCE = new ToastFloatPopup();
    }
}
