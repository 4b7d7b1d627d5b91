/*
 * Glide target that puts a decoded GIF into its ImageView and starts playback; GifLoopTarget
 * builds on it by adjusting the drawable before this class shows it.
 */
package com.iap.common.util;

import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;

/**
 * Shows a GIF in an ImageView and plays it with the loop count stored in the file.
 */
public class GifImageTarget extends ImageViewTarget<GifDrawable> {
    public GifImageTarget(ImageView view) {
        super(view);
    }

    /**
     * Sets the drawable on the view and starts it.
     */
    @Override
    protected void setResource(@Nullable GifDrawable resource) {
        view.setImageDrawable(resource);
        // Glide can pass null when it clears the target; then the view is emptied and nothing is
        // started.
        if (resource != null) {
            resource.start();
        }
    }
}
