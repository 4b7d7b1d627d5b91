/*
 * Subclass of GifImageTarget that only changes the drawable's loop count, then leaves it to the
 * parent to show and start it.
 */
package com.iap.common.util;

import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * Shows a GIF in an ImageView and plays it in an endless loop.
 */
public final class GifLoopTarget extends GifImageTarget {
    public GifLoopTarget(ImageView view) {
        super(view);
    }

    @Override
    protected void setResource(@Nullable GifDrawable resource) {
        // Set before super.setResource calls start, so playback begins already looping; null skips
        // this and still clears the view.
        if (resource != null) {
            resource.setLoopCount(GifDrawable.LOOP_FOREVER);
        }
        super.setResource(resource);
    }
}
