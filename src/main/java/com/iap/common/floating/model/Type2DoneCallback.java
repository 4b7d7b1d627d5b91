/*
 * Done callback for showType 2 popups. Clearing the flag before showNextPopup lets the next popup
 * actually show.
 */
package com.iap.common.floating.model;

import com.iap.common.floating.FloatDismissListener;

public final class Type2DoneCallback implements FloatDismissListener {
    public final FloatingBallManager manager;

    public Type2DoneCallback(FloatingBallManager m) {
        this.manager = m;
    }

    @Override
    public final void onDismiss() {
        manager.type2Showing = false;
        manager.showNextPopup();
    }
}
