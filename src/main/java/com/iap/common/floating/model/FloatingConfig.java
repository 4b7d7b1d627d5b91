/*
 * Plain mutable holders that parseFloatViewConfig fills from the floating config JSON. Nothing is
 * validated: absent ball and hint keys leave strings empty and numbers zero, or NaN for the
 * position.
 */
package com.iap.common.floating.model;

import java.util.List;

/**
 * 后端配置的悬浮球和弹窗信息。
 */
public final class FloatingConfig {

    /**
     * 悬浮球配置。
     */
    public static final class FloatBallConfig {

        /**
         * 面板页面的 url
         */
        public String panelUrl;

        /**
         * 悬浮球位置
         */
        public float posX;

        /**
         * NaN when the y key is absent, because optDouble returns NaN.
         */
        public float posY;

        public String itemType;

        public String iconAnimate;

        public String iconHalf;

        public int point;

        /**
         * 提示组件
         */
        public HintConfig hint;
    }

    /**
     * 提示组件。
     */
    public static final class HintConfig {

        /**
         * 提示组件点击后打开的地址。
         */
        public String clickUrl;

        /**
         * 提示组件中显示的文字。
         */
        public String text;

        public String itemType;
        public int dismissTime;
    }

    /**
     * 弹窗配置
     */
    public static final class PopupItem {

        /**
         * showPopup sets this to 0 once a delayed popup enters the queue.
         */
        public long delayMillis;

        public long dismissTime;

        public String toastImage;

        public String landscapeImage;

        public String portraitImage;

        /**
         * 1 is the coupon dialog, 2 the image popup and 3 the toast popup; any other value shows
         * nothing.
         */
        public int showType;

        public String popupUrl;

        public String jumpUrl;

        /**
         * 1 means once until dropped from the config, 2 once per day and 3 once per game;
         * shouldShowPopup rejects any other value.
         */
        public int limitType;

        /**
         * 1 opens jumpUrl in the web panel, 2 in the web activity.
         */
        public int jumpType;

        /**
         * Key for every show-limit record, so popups sharing an id share their limit.
         */
        public String popUpId;

    }

    public FloatBallConfig floatBall;

    public List<PopupItem> startGamePopups;

    public List<PopupItem> pullSkuPopups;

    public List<PopupItem> connectDelayPopups;

}
