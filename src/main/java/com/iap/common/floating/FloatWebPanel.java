/*
 * Hosts the SDK web view and a close button for the floating web panel, choosing a landscape or
 * portrait layout once, at construction. Back hides the shared WebFloatPopup without destroying
 * its web view and animates the floating ball to hide; the close button's listener is supplied by
 * the caller.
 */
package com.iap.common.floating;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.iap.common.util.DeviceInfo;
import com.iap.common.web.SdkWebView;
import com.iap.sdk.billingclient.R;

/**
 * 悬浮窗-WebView 容器
 */
public final class FloatWebPanel extends FrameLayout {

    public final SdkWebView webView;
    public final ViewGroup closeView;

    public FloatWebPanel(@NonNull Context context) {
        super(context);
        // Orientation is read only here, so a panel built in one rotation keeps that layout until
        // a new panel is built.
        if (DeviceInfo.isRotated90Or270(context)) {
            inflate(context, R.layout.iap_float_panel_view_land, this);
        } else {
            inflate(context, R.layout.iap_float_panel_view_port, this);
        }
        
        webView = findViewById(R.id.panel_web_view);
        closeView = findViewById(R.id.close);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // hide(false) keeps the web view alive, so the next show can reuse the page already
            // loaded.
            WebFloatPopup.SingletonHolder.INSTANCE.hide(false);
            FloatBallController.InstanceHolder.INSTANCE.animateToHide();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     *
     * @param listener close btn listener
     */
    public void setOnCloseClickListener(OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }
}
