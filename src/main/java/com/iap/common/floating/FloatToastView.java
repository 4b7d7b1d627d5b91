/*
 * Builds the toast popup's view from a layout holding an image and a close button. It exposes
 * setters for the image URL and both click handlers, and turns a Back key press into a dismiss of
 * the shared ToastFloatPopup.
 */
package com.iap.common.floating;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.iap.sdk.billingclient.R;

/**
 * 悬浮窗-Toast Layout, 只有图片显示, 和一个关闭按钮
 */
public final class FloatToastView extends FrameLayout {

    public final ImageView imageView;
    public final ImageView closeView;

    public FloatToastView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.iap_float_toast_view, this);
        imageView = findViewById(R.id.image);
        closeView = findViewById(R.id.close);
    }

    public void setImageUrl(String url) {
        // Glide fetches the URL asynchronously and sets the result on imageView once loaded.
        Glide.with(this).load(url).into(imageView);
    }

    public void setOnImageClickListener(@Nullable OnClickListener listener) {
        imageView.setOnClickListener(listener);
    }

    public void setOnCloseClickListener(@Nullable OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only the DOWN action acts, so one Back press dismisses once; the event is consumed,
        // while the matching UP and all other keys go to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            ToastFloatPopup.SingletonHolder.INSTANCE.dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
