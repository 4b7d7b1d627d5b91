/*
 * Shows an image popup with a close button, choosing a landscape or portrait layout from the
 * display rotation at construction. Callers set the image URL, loaded through Glide, and the click
 * listeners for the image and the close button. A back key press closes the popup through the
 * shared ImageFloatPopup instance.
 */
package com.iap.common.floating;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.iap.common.util.DeviceInfo;
import com.iap.sdk.billingclient.R;

public final class ImageFloatView extends FrameLayout {
   public final ImageView imageView;
   public final ImageView closeView;

   public ImageFloatView(@NonNull Context context) {
      super(context);
      // Rotation is read only here, so a later rotation keeps the layout inflated now.
      if (DeviceInfo.isRotated90Or270(context)) {
         inflate(context, R.layout.iap_float_image_view_land, this);
      } else {
         inflate(context, R.layout.iap_float_image_view_port, this);
      }

      this.imageView = this.findViewById(R.id.img);
      this.closeView = this.findViewById(R.id.close);
   }

   public void setImageUrl(String url) {
      // Glide ties the request to this view, and a new load into the same ImageView replaces the
      // previous one.
      Glide.with(this).load(url).into(this.imageView);
   }

   public void setOnImageClickListener(@Nullable View.OnClickListener listener) {
      this.imageView.setOnClickListener(listener);
   }

   public void setOnCloseClickListener(@Nullable View.OnClickListener listener) {
      this.closeView.setOnClickListener(listener);
   }

   @Override
   public final boolean dispatchKeyEvent(KeyEvent event) {
      // Back on key-down closes the popup through the ImageFloatPopup singleton and is
      // consumed.
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
         ImageFloatPopup.SingletonHolder.INSTANCE.dismiss();
         return true;
      }
      return super.dispatchKeyEvent(event);
   }
}
