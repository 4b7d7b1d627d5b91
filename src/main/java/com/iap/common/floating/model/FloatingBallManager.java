/*
 * Drives a floating ball and a queue of promotional popups over the bound activity, using a JSON
 * config. bindActivity keeps a weak activity reference and posts setupFloatView to the main
 * handler. That setup records the orientation, registers a configuration-change receiver, parses
 * the config and prunes the stored show-limit records, then creates the ball's web panel, shows
 * the ball and offers the start-game and connect-delay popups. A popup is shown only while no
 * showType flag is set; others wait in pendingQueue, and each popup's done callback clears its
 * flag and calls showNextPopup. dismissPopups empties the handler and the queue, closes every
 * popup, and sets a one-shot flag that skips the next setup.
 */
package com.iap.common.floating.model;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iap.common.constants.ApiConstants;
import com.iap.common.floating.CouponDialogManager;
import com.iap.common.floating.FloatBallController;
import com.iap.common.floating.ImageFloatPopup;
import com.iap.common.floating.ToastFloatPopup;
import com.iap.common.floating.WebActivity;
import com.iap.common.floating.WebFloatPopup;
import com.iap.common.model.JsonParser;
import com.iap.common.util.CommonUtils;
import com.iap.common.util.DeviceInfo;
import com.iap.common.util.JsonListUtils;
import com.iap.common.util.PrefsHelper;
import com.iap.common.web.SdkWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FloatingBallManager {

    /**
     * Holds the shared instance, which is created when the holder class is first initialized.
     */
    public static final class SingletonHolder {
        public static final FloatingBallManager INSTANCE = new FloatingBallManager();
    }

    public final String TAG = FloatingBallManager.class.getSimpleName();

    /**
     * Weak, so the manager does not keep the activity alive; getActivity reads through it.
     */
    public WeakReference<Activity> activityRef;
    /**
     * Set by bindActivity from a live activity. It is used to register and unregister
     * configReceiver, so it is non-null whenever configReceiver is.
     */
    public Application application;
    /**
     * Replaced on every setup; null when the config JSON was empty.
     */
    public FloatingConfig floatConfig;

    /**
     * FIFO of popups that arrived while another popup was showing. showNextPopup drains it one
     * entry at a time, and dismissPopups empties it.
     */
    public final LinkedList<FloatingConfig.PopupItem> pendingQueue = new LinkedList<>();

    /**
     * Carries the posted setup and the delayed queue inserts; dismissPopups removes every callback
     * on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * While true, showNextPopup and the delayed inserts in showPopup leave the queue untouched.
     */
    public boolean webOpen = false;
    public boolean paused = false;
    /**
     * Each flag marks a shown popup of that showType. showPopup queues new popups while any flag
     * is set, and the matching done callback clears it.
     */
    public boolean type1Showing = false;
    public boolean type2Showing = false;
    public boolean type3Showing = false;
    /**
     * Set by dismissPopups and cleared only by setupFloatView. Until that happens, showNextPopup
     * does nothing.
     */
    public boolean suppressNextShow = false;
    @Nullable
    public ConfigChangeReceiver configReceiver;
    /**
     * Boxed so null can mean no orientation recorded yet; onScreenChanged never dismisses while it
     * is null.
     */
    public Boolean isScreenHorizontal;
    public boolean started;

    /**
     * The reference is stored even when its activity is already gone, so getActivity may return
     * null later. Only a live activity records the application and schedules setup.
     */
    public final void bindActivity(WeakReference<Activity> activityRef, String floatViewConfig) {
        if (activityRef == null) {
            return;
        }
        this.activityRef = activityRef;
        Activity activity = activityRef.get();
        if (CommonUtils.isActivityGone(activity)) {
            return;
        }
        application = (Application) activity.getApplicationContext();
        // Setup runs later on the main thread. dismissPopups clears this handler's queue and
        // can cancel the setup before it runs.
        mainHandler.post(() -> setupFloatView(activity, floatViewConfig));
    }

    /**
     * Runs on the main thread. The order matters: it checks the suppress flag, records the
     * orientation, registers the receiver, parses the config, prunes the limit records, then shows
     * the ball and the popups. It reads the activity again through the weak reference because the
     * captured one may have finished, or the reference may have been rebound, since posting.
     */
    private void setupFloatView(Activity activity, String json) {
        // 预先加载页面
        SdkWebView webView = new SdkWebView(activity);
        webView.loadUrl(ApiConstants.couponPopUrl);

        // Consumes the one-shot flag set by dismissPopups, so one setup after a dismiss is
        // skipped. The web view preload above still runs.
        if (suppressNextShow) { suppressNextShow = false; return; }
        Activity current = getActivity();
        if (CommonUtils.isActivityGone(current)) {
            return;
        }
        // Baseline that onScreenChanged compares against. It is taken before parsing, so it is set
        // even when the config turns out to be empty.
        isScreenHorizontal = DeviceInfo.isLandscape(current);
        // Only the receiver stored here is unregistered by dismissAllFloatViews, so an earlier
        // setup's receiver is unregistered before it is replaced.
        if (configReceiver != null) {
            application.unregisterReceiver(configReceiver);
        }
        this.configReceiver = new ConfigChangeReceiver(this);
        // The RECEIVER_EXPORTED flag constant exists only from API 33, so older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED), Context.RECEIVER_EXPORTED);
        } else {
            application.registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        }
        // Empty input yields null and skips everything below. Malformed JSON still yields a
        // config, possibly with every field null.
        FloatingConfig floatingConfig = parseFloatViewConfig(json);
        this.floatConfig = floatingConfig;
        if (floatingConfig != null) {
            List<FloatingConfig.PopupItem> startGamePopup = floatingConfig.startGamePopups;
            List<FloatingConfig.PopupItem> connectDelayPopup = floatingConfig.connectDelayPopups;
            List<FloatingConfig.PopupItem> pullSkuPopup = floatingConfig.pullSkuPopups;
            //每次都刷新
            PrefsHelper.clearOncePerGame(getActivity());
            // Every configured popup, pullSku ones included. It is used only to decide which
            // once_only ids to keep.
            List<FloatingConfig.PopupItem> saveList = new ArrayList<>();
            if (startGamePopup != null && startGamePopup.size() > 0) {
                saveList.addAll(startGamePopup);
            }
            if (connectDelayPopup != null && connectDelayPopup.size() > 0) {
                saveList.addAll(connectDelayPopup);
            }
            if (pullSkuPopup != null && pullSkuPopup.size() > 0) {
                saveList.addAll(pullSkuPopup);
            }
            // Drops once_per_day records more than one day old. Walking backward keeps the
            // remaining indices valid while removing. For example, records from 30 h and 2 h ago
            // leave only the 2 h one. A record without popUpTime reads as 0 and is dropped;
            // entries that are not objects are kept.
            String oncePerDayJsonString = PrefsHelper.readValue(getActivity(), "once_per_day");
            if (!TextUtils.isEmpty(oncePerDayJsonString)) {
                try {
                    JSONArray array = new JSONArray(oncePerDayJsonString);
                    for (int i = array.length() - 1; i >= 0; i--) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) {
                            long lastPopUpTime = item.optLong("popUpTime");
                            long millisecondsPerDay = TimeUnit.DAYS.toMillis(1);
                            if ((System.currentTimeMillis() - lastPopUpTime) > millisecondsPerDay) {
                                array.remove(i);
                            }
                        }
                    }
                    //每次进来先清理一次超过一天的数据
                    PrefsHelper.saveValue(getActivity(), "once_per_day", array.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Keeps only those once_only ids that still appear in some configured list. An id
            // removed from the config is forgotten, so if it is added back it can show once more.
            // The loop walks backward for the same index reason as above.
            String oncePerLifecycle = PrefsHelper.readValue(getActivity(), "once_only");
            if (!TextUtils.isEmpty(oncePerLifecycle)) {
                ArrayList<String> list = JsonListUtils.toList(oncePerLifecycle);
                for (int i = list.size() - 1; i >= 0; i--) {
                    String popUpId = list.get(i);
                    boolean find = false;
                    for (int j = 0; j < saveList.size(); j++) {
                        FloatingConfig.PopupItem item = saveList.get(j);
                        if (item.popUpId.equals(popUpId)) {
                            find = true;
                            break;
                        }
                    }
                    if (!find) {
                        list.remove(i);
                    }
                }
                JSONArray jsonArray = new JSONArray(list);
                PrefsHelper.saveValue(getActivity(), "once_only", jsonArray.toString());
            }
            FloatingConfig.FloatBallConfig ball = floatConfig.floatBall;
            if (ball != null) {
                Log.d(TAG, "show float ball");
                WebFloatPopup webPopup = WebFloatPopup.SingletonHolder.INSTANCE;
                WeakReference<Activity> ref = this.activityRef;
                // The panel is created only while WebFloatPopup has none. Later setups keep the
                // existing panel and its url.
                if (webPopup.webPanel == null) {
                    webPopup.activityRef = ref;
                    Activity refActivity = ref.get();
                    if (!CommonUtils.isActivityGone(refActivity)) {
                        webPopup.application = (Application) refActivity.getApplicationContext();
                        webPopup.activity = refActivity;
                        webPopup.windowManager = refActivity.getWindowManager();
                        String panelUrl = ball.panelUrl;
                        webPopup.url = panelUrl;
                        webPopup.createPanel(panelUrl);
                    }
                }
                // 展示悬浮球
                showFloatBall(this.activityRef, ball);
            }
            // 展示弹窗
            if (startGamePopup != null && startGamePopup.size() > 0) {
                // Each list shows at most its first eligible popup, and only that one is recorded
                // in the limit store; items after it are not checked. A popup from the second list
                // queues if the first is still showing.
                showPopupList(startGamePopup);
            }
            if (connectDelayPopup != null && connectDelayPopup.size() > 0) {
                showPopupList(connectDelayPopup);
            }
        }
    }

    /**
     * Returns null only for empty input. Missing keys take the opt defaults: an empty string, 0,
     * or NaN for x and y, cast to float. A JSONException is logged and the partly filled config is
     * returned.
     */
    private static FloatingConfig parseFloatViewConfig(String json) {
        if (CommonUtils.isEmpty(json)) {
            return null;
        }
        FloatingConfig config = new FloatingConfig();
        try {
            JSONObject root = new JSONObject(json);
            JSONObject ballObj = root.optJSONObject("floatingBall");
            if (ballObj != null) {
                FloatingConfig.FloatBallConfig ball = new FloatingConfig.FloatBallConfig();
                ball.panelUrl = ballObj.optString("panelUrl");
                ball.posX = (float) ballObj.optDouble("x");
                ball.posY = (float) ballObj.optDouble("y");
                ball.itemType = ballObj.optString("itemType");
                ball.iconAnimate = ballObj.optString("iconAnimate");
                ball.iconHalf = ballObj.optString("iconHalf");
                ball.point = ballObj.optInt("point");
                JSONObject hintObj = ballObj.optJSONObject("hint");
                if (hintObj != null) {
                    FloatingConfig.HintConfig hint = new FloatingConfig.HintConfig();
                    hint.clickUrl = hintObj.optString("clickUrl");
                    hint.text = hintObj.optString("text");
                    hint.itemType = hintObj.optString("itemType");
                    hint.dismissTime = hintObj.optInt("dismissTime");
                    ball.hint = hint;
                }
                config.floatBall = ball;
            }
            config.startGamePopups = JsonParser.parseFloatingPopups(root.optJSONArray("startGamePopup"));
            config.pullSkuPopups = JsonParser.parseFloatingPopups(root.optJSONArray("pullSkuPopup"));
            config.connectDelayPopups = JsonParser.parseFloatingPopups(root.optJSONArray("connectDelayPopup"));
        } catch (JSONException e) {
            Log.d("e", "parseFloatViewConfig fail \uff1a " + e.getMessage());
        }
        return config;
    }

    /**
     * Goes through the list in order and shows the first popup that passes shouldShowPopup, then
     * stops. A null or empty list does nothing.
     */
    public final void showPopupList(List<FloatingConfig.PopupItem> popupList) {
        if (popupList != null && popupList.size() > 0) {
            for (int i = 0; i < popupList.size(); i++) {
                final FloatingConfig.PopupItem popup = popupList.get(i);
                if (shouldShowPopup(popup)) {
                    showPopup(popup);
                    return;
                }
            }
        }
    }

    /**
     * Without an activity the popup is dropped rather than queued. If nothing is showing, it is
     * shown at once; otherwise it is queued.
     */
    public final void showPopup(@NonNull FloatingConfig.PopupItem popup) {
        if (getActivity() == null) return;

        if (type1Showing || type2Showing || type3Showing) {
            // 排队等待
            if (popup.delayMillis > 0) {
                // 延迟显示
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popup.delayMillis = 0;
                        pendingQueue.offer(popup);
                        // 如果当前没有弹窗在显示，尝试显示下一个
                        if (!(type1Showing || type2Showing || type3Showing)
                                && !paused
                                && !webOpen) {
                            showNextPopup();
                        }
                    }
                }, popup.delayMillis);
                return;
            }
            pendingQueue.offer(popup);
            return;
        }

        // The flag is set before the show call so that any showPopup arriving meanwhile queues. A
        // showType outside 1 to 3 sets no flag and shows nothing.
        if (popup.showType == 1) {
            type1Showing = true;
            CouponDialogManager.InstanceHolder.INSTANCE.showDelayed(activityRef, popup, new Type1DoneCallback(this));
        } else if (popup.showType == 2) {
            type2Showing = true;
            ImageFloatPopup.SingletonHolder.INSTANCE.showWithDelay(this.activityRef, popup, new Type2DoneCallback(this));
        } else if (popup.showType == 3) {
            type3Showing = true;
            ToastFloatPopup.SingletonHolder.INSTANCE.showWithDelay(this.activityRef, popup, new Type3DoneCallback(this));
        }
    }

    /**
     * Takes one popup from the head of the queue. While paused, webOpen or suppressNextShow holds,
     * the queue stays intact. If a flag is still set, showPopup puts the popup back at the tail.
     */
    public final void showNextPopup() {
        if (paused || webOpen || suppressNextShow) {
            return;
        }
        FloatingConfig.PopupItem popupItem = pendingQueue.poll();
        if (popupItem != null) {
            showPopup(popupItem);
        }
    }

    /**
     * Decides and records in one step: a true result has already stored the id, so the caller is
     * expected to show the popup. Types 1 and 3 keep JSON id lists under once_only and
     * once_per_game, type 2 uses checkOncePerDay, and any other type returns false. For example,
     * id A of type 1 with an empty store returns true and saves [A]; the next call finds A and
     * returns false.
     */
    public final boolean shouldShowPopup(@NonNull FloatingConfig.PopupItem popup) {
        if (popup.limitType == 1) {
            String value = PrefsHelper.readValue(getActivity(), "once_only");
            if (TextUtils.isEmpty(value)) {
                ArrayList<String> list = new ArrayList<>();
                list.add(popup.popUpId);
                String jsonString = JsonListUtils.toJson(list);
                PrefsHelper.saveValue(getActivity(), "once_only", jsonString);
                return true;
            }
            ArrayList<String> list = JsonListUtils.toList(value);
            if (list.contains(popup.popUpId)) {
                return false;
            }
            list.add(popup.popUpId);
            String jsonString = JsonListUtils.toJson(list);
            PrefsHelper.saveValue(getActivity(), "once_only", jsonString);
            return true;
        } else if (popup.limitType == 2) {
            return checkOncePerDay(popup);
        } else if (popup.limitType == 3) {
            String value = PrefsHelper.readValue(getActivity(), "once_per_game");
            if (TextUtils.isEmpty(value)) {
                ArrayList<String> list = new ArrayList<>();
                list.add(popup.popUpId);
                String jsonString = JsonListUtils.toJson(list);
                PrefsHelper.saveValue(getActivity(), "once_per_game", jsonString);
                return true;
            }
            ArrayList<String> list = JsonListUtils.toList(value);
            if (list.contains(popup.popUpId)) {
                return false;
            }
            list.add(popup.popUpId);
            String jsonString = JsonListUtils.toJson(list);
            PrefsHelper.saveValue(getActivity(), "once_per_game", jsonString);
            return true;
        }
        return false;
    }

    /**
     * Keeps one popUpId and popUpTime record per id under once_per_day. An id not yet recorded is
     * appended with the current time and allowed. A recorded id is allowed only after at least a
     * full day, exactly 24 h included. Any JSONException blocks the popup.
     */
    public final boolean checkOncePerDay(@NonNull FloatingConfig.PopupItem popup) {
        String read = PrefsHelper.readValue(getActivity(), "once_per_day");
        if (TextUtils.isEmpty(read)) {
            try {
                JSONArray popUpArray = new JSONArray();
                JSONObject popUpObj = new JSONObject();
                popUpObj.put("popUpId", popup.popUpId);
                popUpObj.put("popUpTime", System.currentTimeMillis());
                popUpArray.put(popUpObj);
                PrefsHelper.saveValue(getActivity(), "once_per_day", popUpArray.toString());
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        try {
            JSONArray popUpArray = new JSONArray(read);
            boolean isExist = false;
            boolean canShow = true;

            for (int i = 0; i < popUpArray.length(); i++) {
                JSONObject popUpObj = popUpArray.optJSONObject(i);
                String popUpId = popUpObj.optString("popUpId");

                if (TextUtils.equals(popup.popUpId, popUpId)) {
                    isExist = true;
                    long lastPopUpTime = popUpObj.optLong("popUpTime");
                    long millisecondsPerDay = TimeUnit.DAYS.toMillis(1);
                    // A blocked attempt keeps the time. For example: shown at 0 h, tried at 23 h and
                    // blocked, so it is next allowed at 24 h. An allowed repeat records its time.
                    if ((System.currentTimeMillis() - lastPopUpTime) < millisecondsPerDay) {
                        canShow = false;
                    } else {
                        popUpObj.put("popUpTime", System.currentTimeMillis());
                        PrefsHelper.saveValue(getActivity(), "once_per_day", popUpArray.toString());
                    }
                    break;
                }
            }

            if (!isExist) {
                JSONObject popUpObj = new JSONObject();
                popUpObj.put("popUpId", popup.popUpId);
                popUpObj.put("popUpTime", System.currentTimeMillis());
                popUpArray.put(popUpObj);
                PrefsHelper.saveValue(getActivity(), "once_per_day", popUpArray.toString());
                return true;
            }

            return canShow;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Null before bind or after the activity is collected. Callers that need a usable activity
     * also check isActivityGone.
     */
    public final Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * The callback handed to the controller shows the shared web panel, which setupFloatView
     * creates before calling this method.
     */
    public final void showFloatBall(@NonNull WeakReference<Activity> activityWeak,
                                    @NonNull FloatingConfig.FloatBallConfig cfg) {
        FloatBallController.InstanceHolder.INSTANCE.show(activityWeak, cfg,
                () -> WebFloatPopup.SingletonHolder.INSTANCE.show(null));
    }

    /**
     * Runs on every configuration change. The ball is animated to hide each time, but popups are
     * dismissed only when the orientation differs from the value recorded at setup, and that value
     * is not updated here. For example, after a setup in portrait, turning to landscape dismisses;
     * turning back to portrait matches the stored value and dismisses nothing.
     */
    public final void onScreenChanged(Activity activity) {
        boolean newScreenHorizontal = DeviceInfo.isLandscape(activity);
        FloatBallController.InstanceHolder.INSTANCE.animateToHide();

        Log.d(TAG, "mIsScreenHorizontal = " + isScreenHorizontal);

        // The null check keeps the comparison from unboxing null before any setup has recorded an
        // orientation.
        if (isScreenHorizontal != null && newScreenHorizontal != isScreenHorizontal) {
            Log.d(TAG, "change different and update");
            dismissPopups();
        }
    }

    /**
     * Full teardown in this order: popups, then the ball view, then the receiver. The view is
     * removed only while it is attached, but ballView is cleared either way.
     */
    public final void dismissAllFloatViews() {
        Log.d(TAG, "dismissAllFloatView()");
        dismissPopups();
        FloatBallController controller = FloatBallController.InstanceHolder.INSTANCE;
        controller.cancelAnimation();
        FrameLayout rootLayout = controller.ballView;
        if (rootLayout != null) {
            WindowManager windowManager = controller.windowManager;
            if (rootLayout.isAttachedToWindow() && windowManager != null) {
                windowManager.removeViewImmediate(controller.ballView);
            }
            controller.ballView = null;
        }
        if (configReceiver != null) {
            // Clearing the field keeps a second call from unregistering again, which would throw
            // IllegalArgumentException.
            application.unregisterReceiver(configReceiver);
            configReceiver = null;
        }
    }

    /**
     * Removing every handler callback drops a pending setup and any delayed popup inserts. The
     * flag then makes the next setup that does run skip its work, and blocks showNextPopup until
     * it does. The type flags are not reset here.
     */
    public final void dismissPopups() {
        Log.d(TAG, "dismissFloatView()");
        suppressNextShow = true;
        mainHandler.removeCallbacksAndMessages(null);
        pendingQueue.clear();
        WebFloatPopup.SingletonHolder.INSTANCE.hide(true);
        CouponDialogManager.InstanceHolder.INSTANCE.dismiss();
        ImageFloatPopup.SingletonHolder.INSTANCE.dismiss();
        ToastFloatPopup.SingletonHolder.INSTANCE.dismiss();
    }

    /**
     * Does nothing without an activity. If no component resolves the intent, it logs and returns
     * instead of risking an exception from startActivity.
     */
    public final void startAction(String userId, String action, String source) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = CommonUtils.createServiceIntent(action, source);
        if (!CommonUtils.isIntentResolvable(activity, intent)) {
            Log.d(TAG, "Current client doesn't support. action = " + action);
            return;
        }
        intent.putExtra("userId", userId);
        activity.startActivity(intent);
    }

    /**
     * Requires a live activity and a non-empty url. Once the activity is launched, webOpen is set
     * on the shared instance, which keeps queued popups from being shown.
     */
    public final void openWebActivity(String url) {
        Activity activity = getActivity();
        if (CommonUtils.isActivityGone(activity)) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("extra_url", url);
        activity.startActivity(intent);

        FloatingBallManager manager = SingletonHolder.INSTANCE;
        manager.webOpen = true;
        manager.showNextPopup();
    }
}
