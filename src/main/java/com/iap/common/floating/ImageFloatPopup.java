/*
 * Shows a configured image as a full-screen, dimmed window above the activity, closed by timer,
 * close button, image click or a new show. showWithDelay posts show on the main thread after the
 * configured delay. show closes any earlier popup, picks the image for the current rotation, adds
 * the view to the activity's WindowManager and logs an exposure event. dismiss removes the view,
 * notifies the caller's listener and logs an end event with the shown duration; because show
 * closes the earlier popup first, this instance holds at most one popup.
 */
package com.iap.common.floating;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iap.common.floating.model.FloatingBallManager;
import com.iap.common.floating.model.FloatingConfig;
import com.iap.common.model.BillingResultDispatcher;
import com.iap.common.util.CommonUtils;
import com.iap.common.util.DeviceInfo;
import com.iap.sdk.billingclient.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片弹窗
 */
public final class ImageFloatPopup {

    /**
     * Application context the view is built with; set in show and not cleared by dismiss.
     */
    public Application application;
    /**
     * Read by createLayoutParams to check whether the activity is fullscreen; being weak, it does
     * not keep a finished activity reachable.
     */
    public WeakReference<Activity> activityRef;
    /**
     * WindowManager of the activity the view was added to; dismiss needs it to remove the view and
     * then sets it to null.
     */
    public WindowManager windowManager;
    /**
     * Non-null from the moment show builds it, even when show returns on an empty image before
     * adding it, which is why dismiss checks isAttachedToWindow.
     */
    @Nullable
    public ImageFloatView popupView;

    /**
     * Main-looper handler, so delayed shows and the auto-dismiss run on the UI thread where the
     * WindowManager calls are made.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The pending auto-dismiss, removed by every dismiss so it cannot close a later popup. */
    public final Runnable autoDismiss = this::dismiss;

    /**
     * Config of the last show; dismiss does not clear it, so the click handlers can still read
     * popUpId and the jump fields after dismissing.
     */
    public FloatingConfig.PopupItem config;

    /**
     * 0 until a show reaches the end, and again once dismiss has logged its end event, which it
     * does only when this is positive. The duration is in milliseconds: shown at 1000 and dismissed at 4500 reports 3500.
     */
    public long startTime;

    /**
     * dismiss removes only autoDismiss, so a show posted here still runs if dismiss is called
     * during the delay; a delayMillis of 0 still posts and runs on a later loop pass.
     */
    public final void showWithDelay(@NonNull WeakReference<Activity> activityRef,
                              @NonNull final FloatingConfig.PopupItem config,
                              @NonNull final FloatDismissListener callback) {
        handler.postDelayed(
                () -> ImageFloatPopup.this.show(callback, activityRef, config),
                config.delayMillis);
    }

    public final void show(@NonNull FloatDismissListener callback,
                      @NonNull WeakReference<Activity> activityRef,
                      @NonNull final FloatingConfig.PopupItem config) {

        // Replacing an earlier popup first removes it, fires its listener and logs its end event,
        // before the new state is stored.
        if (popupView != null) {
            dismiss();
        }
        // Stored before the activity checks, so when show returns early the next dismiss still
        // calls this listener.
        this.activityRef = activityRef;
        this.callback = callback;

        final Activity activity = activityRef.get();
        // A gone activity returns before any view is built, leaving config at its previous value.
        if (CommonUtils.isActivityGone(activity)) {
            return;
        }
        application = (Application) activity.getApplicationContext();
        if (application == null) {
            return;
        }

        windowManager = activity.getWindowManager();

        this.config = config;
        popupView = new ImageFloatView(application);
        // When rotated 90 or 270 degrees the image is loaded from landscapeImage, otherwise
        // from portraitImage. An empty value returns before the view is added to the window.
        if (DeviceInfo.isRotated90Or270(application)) {
            if (TextUtils.isEmpty(this.config.landscapeImage)) {
                return;
            }
            popupView.setImageUrl(this.config.landscapeImage);
        } else {
            if (TextUtils.isEmpty(this.config.portraitImage)) {
                return;
            }
            popupView.setImageUrl(this.config.portraitImage);
        }
        popupView.setOnImageClickListener(this::onImageClick);
        popupView.setOnCloseClickListener(this::onCloseClick);

        // A positive dismissTime is the auto-dismiss delay in milliseconds. Zero or negative keeps
        // the popup until it is closed.
        if (config.dismissTime > 0) {
            // For example a dismissTime of 5000 closes the popup 5 s after show.
            handler.postDelayed(autoDismiss, config.dismissTime);
        }

        windowManager.addView(popupView, createLayoutParams());

        // Exposure event names the popup by popUpId with page type float_popup and category image;
        // a JSONException is only printed and the popup stays on screen.
        JSONObject eventMap = new JSONObject();
        try {
            eventMap.put("event_name", "cashier_page_exposure");
            eventMap.put("cashier_page_type", "float_popup");
            eventMap.put("cashier_page_category", "image");
            eventMap.put("cashier_card_id", config.popUpId);
            
            BillingResultDispatcher.Holder.INSTANCE.sendToService("cashier_page_exposure", eventMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set after the view is added and the event sent, so the duration counts from here; a show
        // that returned early leaves it at 0 and dismiss then logs nothing.
        startTime = System.currentTimeMillis();
    }

    /**
     * Can be called with nothing shown. The listener fires once per show and the end event once
     * per exposure, on the first call after it.
     */
    public final void dismiss() {
        handler.removeCallbacks(autoDismiss);
        if (popupView != null) {
            if (popupView.isAttachedToWindow()) {
                // removeViewImmediate detaches synchronously, so the view is gone before the
                // listener runs below.
                windowManager.removeViewImmediate(popupView);
            }
            popupView = null;
        }
        windowManager = null;
        if (callback != null) {
            // Runs after the view is removed; clearing it makes a second dismiss from the timer,
            // Back or a button skip it.
            callback.onDismiss();
            callback = null;
        }

        if (startTime > 0) {
            JSONObject eventMap = new JSONObject();
            try {
                eventMap.put("event_name", "cashier_page_end");
                eventMap.put("cashier_page_type", "float_popup");
                eventMap.put("cashier_page_category", "image");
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
     * Dismisses first, so the popup is closed before the target opens. jumpType 1 opens jumpUrl in
     * the floating web panel, 2 in the web activity, and any other value only closes the popup;
     * the click is then logged with item_type image.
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
            eventMap.put("cashier_page_category", "image");
            eventMap.put("cashier_card_id", config.popUpId);
            eventMap.put("item_type", "image");
            
            BillingResultDispatcher.Holder.INSTANCE.sendToService("cashier_item_click", eventMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the popup and logs a click with item_type close_button; no jump is made.
     */
    private void onCloseClick(View v) {
        dismiss();

        JSONObject eventMap = new JSONObject();
        try {
            eventMap.put("event_name", "cashier_item_click");
            eventMap.put("cashier_page_type", "float_popup");
            eventMap.put("cashier_page_category", "image");
            eventMap.put("cashier_card_id", config.popUpId);
            eventMap.put("item_type", "close_button");
            
            BillingResultDispatcher.Holder.INSTANCE.sendToService("cashier_item_click", eventMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a full-screen, centered application window that dims the content behind it.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        lp.format = PixelFormat.TRANSLUCENT;

        Activity activity = activityRef.get();
        if (activity != null) {
            // For a fullscreen activity the window lays out over the whole screen, and on API 30
            // and above setFitInsetsTypes(0) stops system bar insets from being applied, so it
            // covers the same area as the content.
            if (!DeviceInfo.isNotFullscreen(activity)) {
                lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    lp.setFitInsetsTypes(0);
                }
            }
        }
        // On API 28 and above the window may extend into display cutouts on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // FLAG_NOT_FOCUSABLE leaves key focus with the activity window; FLAG_DIM_BEHIND with
        // dimAmount 0.6 darkens what is behind by 0.6 on a scale of 0 to 1.
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.dimAmount = 0.6f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.windowAnimations = R.style.Iap_Float_Center;
        lp.gravity = Gravity.CENTER;

        return lp;
    }

    /**
     * Listener for the current show; null once dismiss has called it.
     */
    public FloatDismissListener callback;

    /**
     * Holds the shared instance, which is built when INSTANCE is first accessed.
     */
    public static final class SingletonHolder {
        public static final ImageFloatPopup INSTANCE = new ImageFloatPopup();
    }


}
