/*
 * Static helpers for per-install and per-device facts. getUuid keeps the install UUID in uuidCache
 * after the first read or creation through PrefsHelper. fetchAdvertisingId fills advertisingId
 * later on a pool thread, so readers see "" until that finishes. System properties are read by
 * reflection and fall back to "". The screen and display helpers read the current resources or the
 * default display on each call, with no caching.
 */
package com.iap.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.UUID;

/**
 * Static helpers for device identifiers, system properties, screen size and display state.
 */
public final class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    /**
     * The UUID once read or created by getUuid.
     */
    public static String uuidCache;
    /**
     * Whether the device reports a notch; null until a caller fills it.
     */
    public static Boolean miuiNotch;
    /**
     * The advertising id, filled in the background by fetchAdvertisingId; empty when unknown.
     */
    public static volatile String advertisingId = "";

    private DeviceInfo() {
    }

    /**
     * Returns the stored UUID of this install, creating and saving a random one the first time.
     */
    public static String getUuid(Context context) {
        // Prefs are read only while the cache is empty. After that the cached value is returned
        // even if the stored one changes.
        if (TextUtils.isEmpty(uuidCache)) {
            String uuid = PrefsHelper.readValue(context, "uuid");
            // A missing or empty stored value makes a new random UUID and saves it, so later calls
            // and later process starts read the same value back.
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                PrefsHelper.saveValue(context, "uuid", uuid);
            }
            uuidCache = uuid;
        }
        return uuidCache;
    }

    /**
     * Reads a system property through android.os.SystemProperties; "" on any failure.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            // get is a static method, so invoke receives null as its target.
            String value = (String) clazz.getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : value;
        } catch (Exception e) {
            Log.d(TAG, "getSystemProperty fail = " + e.getMessage());
            return "";
        }
    }

    /**
     * Returns the screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Returns the screen height in pixels.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Returns the system navigation bar height in pixels, or 0 when the dimen is missing.
     */
    public static int getNavigationBarHeight() {
        Resources resources = Resources.getSystem();
        // Looks the dimen up by name in the framework package; an id of 0 means not found, hence
        // the check.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Returns true when the default display is rotated by 90 or 270 degrees.
     */
    public static boolean isRotated90Or270(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Rotation of the default display, not of the context's own window.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // ROTATION_0 and ROTATION_180 both count as not rotated.
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    /**
     * Returns true when the configuration orientation is landscape.
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns true when the activity window is not flagged fullscreen.
     */
    public static boolean isNotFullscreen(Activity activity) {
        // Checks only FLAG_FULLSCREEN. System UI visibility flags set on the decor view do not
        // affect the result.
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    /**
     * Returns true when the night UI mode is on.
     */
    public static boolean isDarkMode(Context context) {
        // Masks out the night bits so other uiMode bits, such as the device type, do not matter.
        // NIGHT_UNDEFINED counts as not dark.
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Reads the advertising id in the background through the optional Play services client;
     * advertisingId stays empty when the client is absent or the call fails.
     */
    public static void fetchAdvertisingId(Context context) {
        // Work runs on ExecutorHolder's pool, so the method returns at once and the result arrives
        // later.
        ExecutorHolder.THREAD_POOL.execute(() -> {
            try {
                // Loaded by name so the library needs no compile-time dependency on Play services.
                // LinkageError is caught too, for a class that is present but cannot be used.
                Class<?> clientClass = Class.forName(
                        "com.google.android.gms.ads.identifier.AdvertisingIdClient");
                Object info = clientClass.getMethod("getAdvertisingIdInfo", Context.class)
                        .invoke(null, context);
                Object id = info.getClass().getMethod("getId").invoke(info);
                // advertisingId is volatile, so other threads see the value once it is written.
                advertisingId = id == null ? "" : id.toString();
            } catch (Exception | LinkageError e) {
                Log.d(TAG, "fetchAdvertisingId fail = " + e.getMessage());
            }
        });
    }

    /**
     * Returns true on devices that set a region property, which use the primary host.
     */
    public static boolean usePrimaryHost() {
        // Any non-empty value selects the primary host. An unreadable property gives "" and
        // therefore false.
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.region"));
    }
}
