/*
 * Shows a web page in a dimmed full-screen window above the activity, keeping the panel between
 * shows so reopening reuses its page. show builds the panel when needed, loads a new URL or calls
 * window.onAppear() on the loaded one, sets the floating ball manager's paused flag and adds the
 * window. hide removes the window, clears that flag, optionally destroys the web view and logs an
 * end event. The close button and Back both call hide(false) and animate the floating ball to
 * hide.
 */
package com.iap.common.floating;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.iap.common.floating.model.FloatingBallManager;
import com.iap.common.model.BillingResultDispatcher;
import com.iap.common.util.CommonUtils;
import com.iap.common.util.DeviceInfo;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebFloatPopup {

    /**
     * show returns without doing anything while this is null.
     */
    public Application application;
    public WeakReference<Activity> activityRef;
    public Activity activity;
    public WindowManager windowManager;
    /**
     * Dark mode in effect when the panel was built; show builds a new panel when it differs.
     */
    public boolean darkMode;

    /**
     * Kept after hide(false), so the web view and its page survive between shows.
     */
    @Nullable
    public FloatWebPanel webPanel;

    /**
     * Last URL loaded; show(null) or show("") reuse it when a panel has to be built.
     */
    public String url;

    public long startTime;

    public final void show(@Nullable String url) {
        // Returns when the panel is already attached, so a second show does not add it twice.
        if (application == null || webPanel != null && webPanel.isAttachedToWindow()) {
            return;
        }
        // Rebuilds the panel when none exists or when the stored dark mode no longer matches
        // DeviceInfo.isDarkMode. An empty url falls back to the last remembered one.
        if (webPanel == null || darkMode != DeviceInfo.isDarkMode(application)) {
            createPanel(CommonUtils.isAnyEmpty(url) ? this.url : url);
        }
        FloatingBallManager ballManager = FloatingBallManager.SingletonHolder.INSTANCE;
        // The manager sees paused true while the panel is open; hide sets it back to false and
        // calls showNextPopup again.
        ballManager.paused = true;
        ballManager.showNextPopup();

        ballManager.isScreenHorizontal = DeviceInfo.isLandscape(activity);
        // Trace: with this.url "a", show("b") loads b and stores it, while show("a"), show(null)
        // or show("") call window.onAppear() on the page already loaded.
        if (!TextUtils.isEmpty(url)) {
            if (!TextUtils.equals(this.url, url)) {
                webPanel.webView.loadUrl(url);
                this.url = url;
            } else {
                webPanel.webView.loadUrl("javascript:window.onAppear()");
            }
        } else {
            webPanel.webView.loadUrl("javascript:window.onAppear()");
        }

        try {
            // A failing addView is only printed, and startTime is still set below.
            windowManager.addView(webPanel, createLayoutParams());
        } catch (Exception e) {
            e.printStackTrace();
        }

        startTime = System.currentTimeMillis();
    }

    /**
     * hide(false) removes the window but keeps webPanel for the next show; hide(true) also
     * destroys the web view and drops the panel, so the next show builds a new one. With nothing
     * shown, the manager is still unpaused and showNextPopup still runs.
     */
    public final void hide(boolean destroyWebView) {
        if (webPanel != null) {
            if (webPanel.isAttachedToWindow()) {
                windowManager.removeViewImmediate(webPanel);
            }
            if (destroyWebView) {
                webPanel.webView.destroy();
                webPanel = null;
            }
        }

        FloatingBallManager ballManager = FloatingBallManager.SingletonHolder.INSTANCE;
        ballManager.paused = false;
        ballManager.showNextPopup();

        // The end event carries only the event name and the duration in ms; startTime 0 means no
        // show since the last end event, so none is sent.
        if (startTime > 0) {
            JSONObject params = new JSONObject();
            try {
                params.put("event_name", "cashier_page_end");
                params.put("duration", System.currentTimeMillis() - startTime);
                BillingResultDispatcher.Holder.INSTANCE.sendToService("cashier_page_end", params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startTime = 0;
        }
    }

    /**
     * Builds the panel, starts loading url and records the current dark mode for the check in
     * show.
     */
    public final void createPanel(String url) {
        webPanel = new FloatWebPanel(application);
        webPanel.webView.loadUrl(url);
        webPanel.setOnCloseClickListener(this::onCloseClick);
        darkMode = DeviceInfo.isDarkMode(application);
    }

    private void onCloseClick(View v) {
        hide(false);
        FloatBallController.InstanceHolder.INSTANCE.animateToHide();
    }

    /**
     * Full-screen dimmed window built like the image popup's, with FLAG_LAYOUT_NO_LIMITS letting
     * it extend past the screen bounds.
     */
    public final WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        Activity activity = activityRef.get();
        if (activity != null) {
            if (!DeviceInfo.isNotFullscreen(activity)) {
                lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    lp.setFitInsetsTypes(0);
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        lp.dimAmount = 0.6f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Rotated 90 or 270 degrees, the panel sits at the start edge to match its landscape
        // layout; otherwise it sits at the bottom.
        if (DeviceInfo.isRotated90Or270(application)) {
            lp.gravity = Gravity.START;
        } else {
            lp.gravity = Gravity.BOTTOM;
        }

        return lp;
    }

    public static final class SingletonHolder {
        public static final WebFloatPopup INSTANCE = new WebFloatPopup();
    }

}
