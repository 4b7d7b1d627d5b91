/*
 * Click listener that finishes the WebActivity it was built with, so any view it is set on closes
 * that screen.
 */
package com.iap.common.floating;

import android.view.View;

public final class FinishActivityClickListener implements View.OnClickListener {

    public final WebActivity activity;

    public FinishActivityClickListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
