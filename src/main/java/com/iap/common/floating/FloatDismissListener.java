package com.iap.common.floating;

/**
 * 悬浮窗-dismiss 回调
 */
public interface FloatDismissListener {
    /**
     * Called once per show, from the first dismiss after it, including when no view was shown and
     * when a new show replaces an earlier popup.
     */
    void onDismiss();
}
