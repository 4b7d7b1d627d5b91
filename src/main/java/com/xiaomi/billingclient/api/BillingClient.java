/*
 * Gives apps a billing API in which every call reads and writes state on the shared
 * BillingResultDispatcher: listeners, connection state, plugin version and the h5Mode flag. A
 * client comes from newBuilder, which initialises that dispatcher with a Context or Activity, and
 * then build, which registers the purchases listener. startConnection must come next, because the
 * query, launch, acknowledge and consume calls each check isReady first and answer with the
 * dispatcher's unavailable result when it is false. Each accepted request then takes one of two
 * paths: in h5Mode it becomes a JavaScript call through H5Bridge or opens the web payment
 * activity; otherwise it goes to the bound billingManager or to ProxyBillingActivity. Answers
 * arrive later through callback objects that are built around the dispatcher, which also holds the
 * listener each request stored.
 */
package com.xiaomi.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntegerRes;
import androidx.annotation.NonNull;

import com.iap.common.apiHelper.IBillingClient;
import com.iap.common.apiHelper.ISkuDetails;
import com.iap.common.floating.model.FloatingBallManager;
import com.iap.common.floating.model.StringBuilderUtil;
import com.iap.common.model.AcknowledgeCallback;
import com.iap.common.model.AcknowledgeReportCallback;
import com.iap.common.model.BillingResultDispatcher;
import com.iap.common.model.ConsumeCallback;
import com.iap.common.model.ConsumeReportCallback;
import com.iap.common.model.H5Bridge;
import com.iap.common.model.IBillingClientImpl;
import com.iap.common.model.ProxyPayCallback;
import com.iap.common.model.PurchaseQueryCallback;
import com.iap.common.model.PurchaseQueryReportCallback;
import com.iap.common.model.ReportedResultCallback;
import com.iap.common.model.ResultForwardCallback;
import com.iap.common.model.SdkConfigHolder;
import com.iap.common.ui.ClientPaymentWebActivity;
import com.iap.common.ui.ProxyBillingActivity;
import com.iap.common.util.CommonUtils;
import com.iap.common.util.DeviceInfo;
import com.iap.common.web.SdkWebView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin front for one process-wide BillingResultDispatcher singleton. Listeners, connection state and
 * the web-payment flag live there, so every BillingClient instance shares them.
 */
public class BillingClient extends IBillingClient {

    /**
     * Calls init on the shared dispatcher with the given Context on every call. The returned
     * Builder carries only the purchases listener; all other setup lives on the dispatcher.
     */
    @Deprecated
    public static Builder newBuilder(@NonNull Context ctx) {
        BillingResultDispatcher mClientImp = BillingResultDispatcher.Holder.INSTANCE;
        mClientImp.init(ctx);
        return new Builder();
    }

    /**
     * Does the same as the Context overload, but passes the Activity to init.
     */
    public static Builder newBuilder(@NonNull Activity activity) {
        BillingResultDispatcher mClientImp = BillingResultDispatcher.Holder.INSTANCE;
        mClientImp.init(activity);
        return new Builder();
    }

    /**
     * Only stores the builder's purchases listener on the dispatcher. Because that dispatcher is
     * shared, building a second client replaces the first client's listener, and a builder without
     * setListener stores null.
     */
    private BillingClient(Builder builder) {
        BillingResultDispatcher mClientImp = BillingResultDispatcher.getInstance();
        mClientImp.setPurchasesListener(builder.purchasesUpdatedListener);
    }

    /**
     * The listener is stored before the ready check, so the newest listener is the one told about
     * this connection. When the client is already ready, onAlreadyConnected reports the existing
     * connection and no new binding is made. Otherwise connectMode is reset to an empty string
     * before bindBillingService starts a binding.
     */
    public void startConnection(@NonNull BillingClientStateListener listener) {
        BillingResultDispatcher mClientImp = BillingResultDispatcher.Holder.INSTANCE;
        mClientImp.stateListener = listener;
        Log.d(mClientImp.logTag, "startConnection");
        if (mClientImp.isReady()) {
            mClientImp.onAlreadyConnected();
        } else {
            SdkConfigHolder.Holder.INSTANCE.connectMode = "";
            mClientImp.bindBillingService();
        }
    }

    public boolean isReady() {
        BillingResultDispatcher mClientImp = BillingResultDispatcher.Holder.INSTANCE;
        return mClientImp.isReady();
    }

    /**
     * Returns true only when four conditions hold: the client is ready, it is not in h5Mode, the
     * plugin is at least V_121, and a supportedRegions collection exists. That collection must
     * also contain the device region; every other case returns false.
     */
    @Deprecated
    public boolean supportSubscription() {
        IBillingClientImpl clientImp = BillingResultDispatcher.Holder.INSTANCE;
        Log.d(clientImp.logTag, "supportSubscription");
        boolean contains;
        if (clientImp.isReady() && !clientImp.h5Mode && clientImp.pluginVersion >= IBillingClientImpl.PluginVersionCode.V_121
                && clientImp.supportedRegions != null) {
            // The region is read from a system property, and the default Locale's country is used
            // when the property is empty. It is upper-cased before the lookup, so a value of "in"
            // is matched as "IN".
            String region = DeviceInfo.getSystemProperty("ro.miui.region");
            if (TextUtils.isEmpty(region)) {
                region = Locale.getDefault().getCountry();
            }
            String upperRegion = region.toUpperCase();
            Log.d(clientImp.logTag, "supportSubscription\uff1acurrent device region " + upperRegion);
            contains = clientImp.supportedRegions.contains(upperRegion);
        } else {
            contains = false;
        }
        return contains;
    }

    /**
     * Tears down the web path first and the service binding second.
     */
    public void endConnection() {
        IBillingClientImpl mClientImp = BillingResultDispatcher.Holder.INSTANCE;
        // In h5Mode the bridge's web view is destroyed and its reference set to null, so the
        // bridge no longer holds the destroyed view.
        if (mClientImp.h5Mode) {
            H5Bridge webHelper = H5Bridge.Holder.INSTANCE;
            SdkWebView webView = webHelper.webView;
            if (webView != null) {
                webView.destroy();
                webHelper.webView = null;
            }
        }
        // Cleared unconditionally, even when the client was never ready or had no web view.
        mClientImp.h5Mode = false;
        // Unbinding happens only with a non-null context and service connection and a ready
        // client; otherwise the method ends here. After unbinding, billingManager is dropped and
        // connectState is set back to 0.
        if (!CommonUtils.isAnyNull(mClientImp.context, mClientImp.serviceConnection)
                && mClientImp.isReady()) {
            Log.d(mClientImp.logTag, "endConnection");
            mClientImp.context.unbindService(mClientImp.serviceConnection);
            mClientImp.billingManager = null;
            mClientImp.connectState = 0;
        }
    }

    /**
     * Holds the dispatcher's monitor for the whole request, so it cannot interleave with
     * queryPurchasesAsync, which locks the same object. When the client is not ready, the listener
     * is answered at once, on the calling thread, with the unavailable result and an empty list.
     */
    public void querySkuDetailsAsync(@NonNull SkuDetailsParams params, @NonNull SkuDetailsResponseListener listener) {
        BillingResultDispatcher mClientImp = BillingResultDispatcher.Holder.INSTANCE;
        synchronized (mClientImp) {
            if (!mClientImp.isReady()) {
                listener.onSkuDetailsResponse(mClientImp.unavailableResult(), Collections.emptyList());
            } else {
                Log.d(mClientImp.logTag, "querySkuDetailsAsync");
                // There is one shared listener field, and the callback objects receive only the
                // dispatcher. A second query issued before the first is answered therefore
                // replaces the listener stored here.
                mClientImp.skuDetailsListener = listener;
                String skuType = params.getSkuType();
                List<String> skuList = params.getSkuList();
                if (mClientImp.h5Mode) {
                    H5Bridge webHelper = H5Bridge.Holder.INSTANCE;
                    PurchaseQueryCallback callback = new PurchaseQueryCallback(mClientImp);
                    Log.d(webHelper.logTag, "querySkuDetailsH5");
                    // Builds the argument for the page's querySkuList function. For example, type
                    // "t" with skus ["a","b"] gives
                    // {"skuType":"t","skuList":[{"id":"a"},{"id":"b"}]}.
                    JSONObject request = new JSONObject();
                    try {
                        request.put("skuType", skuType);
                        JSONArray array = new JSONArray();
                        for (int index = 0; index < skuList.size(); index++) {
                            array.put(new JSONObject().put("id", skuList.get(index)));
                        }
                        request.put("skuList", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // JSONObject.quote turns the JSON text into a quoted, escaped JavaScript
                    // string literal, so the page receives a string to parse rather than an
                    // object.
                    webHelper.loadH5Url("javascript:window.querySkuList(" + JSONObject.quote(request.toString()) + ")", callback);
                } else {
                    try {
                        // A cashier step is reported before the service call. An exception from
                        // either call is only logged, and the listener is not called from here.
                        mClientImp.reportCashierProcess(6);
                        mClientImp.billingManager.querySkuDetails(skuType, skuList, new PurchaseQueryReportCallback(mClientImp));
                    } catch (Exception e) {
                        Log.d(mClientImp.logTag, "querySkuDetailsAsync exception :" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * The returned result only says whether the launch was accepted. The checks run in a fixed
     * order: readiness, then non-null SkuDetails, then the repeat-launch window; only after all
     * three does any activity or service call start.
     */
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        BillingResultDispatcher mClientImp = BillingResultDispatcher.Holder.INSTANCE;
        if (!mClientImp.isReady()) {
            return mClientImp.unavailableResult();
        }
        ISkuDetails skuDetails = params.getSkuDetails();
        if (skuDetails == null) {
            // Code 6 is used here with the message "skuDetails is null"; the same code is used
            // below for launches rejected as too fast.
            return mClientImp.buildResult(6, "skuDetails is null");
        }
        Log.d(mClientImp.logTag, "launchBillingFlow");
        String type = skuDetails.getType();
        String sku = skuDetails.getSku();
        String obfuscatedAccountId = params.getObfuscatedAccountId();
        String obfuscatedProfileId = params.getObfuscatedProfileId();
        String webHookUrl = params.getWebHookUrl();
        // The bundle becomes the extras for either payment activity. oldPurchaseToken and
        // subscriptionReplaceMode are present only when subscription update params were set, and
        // null strings are stored as they are.
        Bundle bundle = new Bundle();
        bundle.putString("sku", params.getSkuDetails().getSku());
        if (params.getSubscriptionUpdateParams() != null) {
            bundle.putString("oldPurchaseToken", params.getSubscriptionUpdateParams().getOldPurchaseToken());
            bundle.putInt("subscriptionReplaceMode",
                    params.getSubscriptionUpdateParams().getSubscriptionReplacementMode());
        }
        bundle.putBoolean("isOfferPersonalized", params.isOfferPersonalized());
        bundle.putString("offerToken", params.getOfferToken());
        bundle.putString("obfuscatedAccountId", params.getObfuscatedAccountId());
        bundle.putString("obfuscatedProfileId", params.getObfuscatedProfileId());
        bundle.putString("webhook", params.getWebHookUrl());
        long currentTimeMillis = System.currentTimeMillis();
        // The window is measured from the last accepted launch, because lastLaunchTime moves only
        // when a launch passes. For example, a launch is accepted at 10000 ms; a call at 11000 ms
        // (interval 1000) is rejected and leaves the mark at 10000; a call at 11600 ms (interval
        // 1600) passes.
        long interval = currentTimeMillis - mClientImp.lastLaunchTime;
        Log.d(mClientImp.logTag, "launchBillingFlow.interval = " + interval);
        // 1.5 秒内重复发起支付时忽略
        boolean tooFast;
        if (interval < 1500L) {
            tooFast = true;
        } else {
            mClientImp.lastLaunchTime = currentTimeMillis;
            tooFast = false;
        }
        int responseCode;
        if (tooFast) {
            responseCode = 6;
        } else if (mClientImp.h5Mode) {
            mClientImp.showPaymentDialog();
            Intent intent = new Intent(activity, ClientPaymentWebActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
            responseCode = 0;
        } else {
            // 低版本插件通过服务发起支付
            if (mClientImp.pluginVersion < IBillingClientImpl.PluginVersionCode.V_113) {
                Log.d(mClientImp.logTag, "launchFlowForLowVersion = ");
                try {
                    mClientImp.reportCashierProcess(7);
                    mClientImp.billingManager.setWebHookUrl(webHookUrl);
                    mClientImp.billingManager.launchBillingFlow(sku, obfuscatedAccountId, obfuscatedProfileId,
                            new ProxyPayCallback(mClientImp, activity));
                } catch (Exception e) {
                    mClientImp.reportCashierProcess(17);
                }
            } else {
                // Newer plugins open ProxyBillingActivity directly. packageName and skuType go in
                // as separate intent extras, and the app's version name and code are added to the
                // bundle before it is attached.
                Log.d(mClientImp.logTag, "launchFlowDirectly = ");
                mClientImp.reportCashierProcess(8);
                mClientImp.showPaymentDialog();
                Intent intent = new Intent(activity, ProxyBillingActivity.class);
                intent.putExtra("packageName", activity.getPackageName());
                intent.putExtra("skuType", type);
                bundle.putString("devVersionName", mClientImp.versionName);
                bundle.putInt("devVersionCode", mClientImp.versionCode);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
            // Every path past the repeat-launch window returns 0, including a low-version launch
            // whose service call threw.
            responseCode = 0;
        }
        // The message is chosen from the code; any code without a case keeps the empty default.
        String message = "";
        if (responseCode == 6) {
            message = "launch billing too fast, ignore this request";
        } else if (responseCode == -2) {
            message = "Current client or device`s region doesn't support subscriptions.";
        } else if (responseCode == 0) {
            message = "launch billing success";
        }
        return mClientImp.buildResult(responseCode, message);
    }

    /**
     * Follows the same shape as querySkuDetailsAsync under the same lock. Not ready gives an
     * immediate unavailable answer with an empty list. Otherwise the shared listener is replaced,
     * and the request goes to H5Bridge with the context and skuType in h5Mode, or to
     * billingManager after a cashier step report. Exceptions are only logged.
     */
    public void queryPurchasesAsync(@NonNull String skuType, @NonNull PurchasesResponseListener listener) {
        BillingResultDispatcher mClientImp = BillingResultDispatcher.Holder.INSTANCE;
        synchronized (mClientImp) {
            if (!mClientImp.isReady()) {
                listener.onQueryPurchasesResponse(mClientImp.unavailableResult(), Collections.emptyList());
            } else {
                Log.d(mClientImp.logTag, "queryPurchasesAsync = ");
                mClientImp.queryPurchasesListener = listener;
                if (mClientImp.h5Mode) {
                    H5Bridge.Holder.INSTANCE.queryPurchasesH5(mClientImp.context, skuType,
                            new ResultForwardCallback(mClientImp));
                } else {
                    try {
                        mClientImp.reportCashierProcess(9);
                        mClientImp.billingManager.queryPurchases(skuType, new ReportedResultCallback(mClientImp));
                    } catch (Exception e) {
                        Log.d(mClientImp.logTag, "queryPurchasesAsync exception :" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Unlike the two queries, this runs without the dispatcher's monitor. The shared
     * acknowledgeListener is replaced on each call, so overlapping acknowledgements all reach
     * whichever listener was stored last.
     */
    public void acknowledgePurchase(@NonNull String token, @NonNull AcknowledgePurchaseResponseListener listener) {
        BillingResultDispatcher mClientImp = BillingResultDispatcher.Holder.INSTANCE;
        if (!mClientImp.isReady()) {
            listener.onAcknowledgePurchaseResponse(mClientImp.unavailableResult());
        } else {
            Log.d(mClientImp.logTag, "acknowledgePurchase = ");
            mClientImp.acknowledgeListener = listener;
            if (mClientImp.h5Mode) {
                H5Bridge webHelper = H5Bridge.Holder.INSTANCE;
                AcknowledgeCallback callback = new AcknowledgeCallback(mClientImp);
                Log.d(webHelper.logTag, "acknowledgePurchaseH5");
                // JSONObject.quote keeps any quotes or backslashes in the token inside the
                // JavaScript string literal.
                webHelper.loadH5Url("javascript:window.acknowledgePurchase(" + JSONObject.quote(token) + ")", callback);
            } else {
                try {
                    mClientImp.reportCashierProcess(10);
                    mClientImp.billingManager.acknowledgePurchase(token, new AcknowledgeReportCallback(mClientImp));
                } catch (Exception e) {
                    Log.d(mClientImp.logTag, StringBuilderUtil.newBuilder("acknowledgePurchase exception :")
                            .append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * When the client is not ready, the listener gets an empty token string rather than the token
     * passed in. On both paths the callback receives the token as well as the dispatcher, unlike
     * the acknowledge callbacks, which receive only the dispatcher.
     */
    public void consumeAsync(@NonNull String token, @NonNull ConsumeResponseListener listener) {
        BillingResultDispatcher mClientImp = BillingResultDispatcher.Holder.INSTANCE;
        if (!mClientImp.isReady()) {
            listener.onConsumeResponse(mClientImp.unavailableResult(), "");
        } else {
            Log.d(mClientImp.logTag, "consumePurchase = ");
            mClientImp.consumeListener = listener;
            if (mClientImp.h5Mode) {
                H5Bridge webHelper = H5Bridge.Holder.INSTANCE;
                ConsumeCallback callback = new ConsumeCallback(mClientImp, token);
                Log.d(webHelper.logTag, "consumePurchaseH5");
                webHelper.loadH5Url("javascript:window.consumePurchase(" + JSONObject.quote(token) + ")", callback);
            } else {
                try {
                    mClientImp.reportCashierProcess(11);
                    mClientImp.billingManager.consumePurchase(token, new ConsumeReportCallback(mClientImp, token));
                } catch (Exception e) {
                    Log.d(mClientImp.logTag, StringBuilderUtil.newBuilder("consumePurchase exception :")
                            .append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Only newBuilder can create one, so the dispatcher's init has always run before a client is
     * built.
     */
    public static final class Builder {
        private PurchasesUpdatedListener purchasesUpdatedListener;

        private Builder() {

        }

        /**
         * 设置购买结果回调接口
         *
         * @param listener PurchasesUpdatedListener实例
         * @return Builder
         */
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            purchasesUpdatedListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this);
        }
    }

    @Deprecated
    public void enableFloatView(@NonNull Activity activity) {
        BillingResultDispatcher mClientImp = BillingResultDispatcher.Holder.INSTANCE;
        mClientImp.enableFloatView(activity);
    }

    /**
     * Dismisses all floating views, but only when the dispatcher does not report floating views as
     * unsupported.
     */
    @Deprecated
    public void dismissFloatView() {
        BillingResultDispatcher mClientImp = BillingResultDispatcher.Holder.INSTANCE;
        if (!mClientImp.isFloatUnsupported()) {
            FloatingBallManager.SingletonHolder.INSTANCE.dismissAllFloatViews();
        }
    }

    /**
     * 跳转用户的订阅中心商品列表支付
     *
     * @param activity        上下文
     * @param reserve_request 请求码
     * @param reserve_data    保留域
     */
    public void linkedSubsList(@NonNull Activity activity, @IntegerRes int reserve_request, String reserve_data) {
        // createBindIntent runs before the subscription intent is built. If no component resolves
        // the intent, a log line with the plugin version is the only effect. Otherwise
        // reserve_request comes back later as the request code in the activity's onActivityResult.
        IBillingClientImpl mClientImp = BillingResultDispatcher.Holder.INSTANCE;
        mClientImp.createBindIntent();
        Intent intent = CommonUtils.createServiceIntent("com.xiaomi.global.payment.MI_SUBSCRIPTION_LIST",
                "com.xiaomi.global.payment.MI_SUBSCRIPTION_LIST_DISCOVER");
        if (!CommonUtils.isIntentResolvable(activity, intent)) {
            Log.d(mClientImp.logTag,
                    StringBuilderUtil.newBuilder("Current client doesn't support subscriptions.PluginVersionCode = ")
                            .append(mClientImp.pluginVersion).toString());
        } else {
            intent.putExtra("flag", "billingClient");
            Bundle bundle = new Bundle();
            bundle.putString("packageName", activity.getPackageName());
            // reserve_data may be null; it is stored in the bundle as given.
            bundle.putString("reserve_data", reserve_data);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, reserve_request);
        }
    }

    /**
     * 跳转用户的订阅中心详情界面
     *
     * @param activity        上下文
     * @param reserve_request 请求码
     * @param purchaseToken   订单purchaseToken
     * @param reserve_data    保留域
     */
    public void linkedSubsDetail(@NonNull Activity activity, @IntegerRes int reserve_request, @NonNull String purchaseToken, String reserve_data) {
        // A token that CommonUtils.isAnyEmpty rejects stops here with a log line, before
        // createBindIntent or any intent is built. Otherwise the method follows linkedSubsList,
        // with purchaseToken added to the bundle.
        IBillingClientImpl mClientImp = BillingResultDispatcher.Holder.INSTANCE;
        if (CommonUtils.isAnyEmpty(purchaseToken)) {
            Log.d(mClientImp.logTag, "purchaseToken is empty");
        } else {
            mClientImp.createBindIntent();
            Intent intent = CommonUtils.createServiceIntent("com.xiaomi.global.payment.MI_SUBSCRIPTION_DETAIL",
                    "com.xiaomi.global.payment.MI_SUBSCRIPTION_DETAIL_DISCOVER");
            if (!CommonUtils.isIntentResolvable(activity, intent)) {
                Log.d(mClientImp.logTag,
                        StringBuilderUtil.newBuilder("Current client doesn't support subscriptions.PluginVersionCode = ")
                                .append(mClientImp.pluginVersion).toString());
            } else {
                intent.putExtra("flag", "billingClient");
                Bundle bundle = new Bundle();
                bundle.putString("packageName", activity.getPackageName());
                bundle.putString("purchaseToken", purchaseToken);
                bundle.putString("reserve_data", reserve_data);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, reserve_request);
            }
        }
    }
}
