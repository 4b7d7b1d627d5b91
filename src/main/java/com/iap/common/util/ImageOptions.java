/*
 * Holds one RequestOptions object that the floating views share when loading images with Glide,
 * created once when the class loads.
 */
package com.iap.common.util;

import com.bumptech.glide.request.RequestOptions;

/**
 * Shared Glide request options for the floating views.
 */
public final class ImageOptions {
    /**
     * Default options; note that calls such as diskCacheStrategy or transform modify this
     * shared instance.
     */
    public static final RequestOptions DEFAULT_OPTIONS = new RequestOptions();

    private ImageOptions() {
    }
}
