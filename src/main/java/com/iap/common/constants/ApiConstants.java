/*
 * Holds static endpoint strings. baseUrl picks its host once, at class load, from
 * DeviceInfo.usePrimaryHost(), and messageUrl and couponPopUrl are built from that value.
 */
package com.iap.common.constants;

import com.iap.common.util.DeviceInfo;

public final class ApiConstants {
    public static String baseUrl = DeviceInfo.usePrimaryHost() ? "https://api.host-one.example" : "https://api.host-two.example";
    public static String packageName = "com.xiaomi.mipicks";
    public static String messageUrl = baseUrl + "/message";
    public static String couponPopUrl = baseUrl + "/iappop/couponpop";
    public static String loadConfigPath = "sdk/v1/loadConfig";
    public static String dispatchModePath = "sdk/v1/dispatchMode";
}
