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
import com.iap.common.floating.model.FloatViewManager;
import com.iap.common.floating.model.StringBuilderHelper;
import com.iap.common.model.AcknowledgeCallback;
import com.iap.common.model.BillingClientManager;
import com.iap.common.model.ConnectionInfo;
import com.iap.common.model.ConsumeCallback;
import com.iap.common.model.H5AcknowledgeCallback;
import com.iap.common.model.H5ConsumeCallback;
import com.iap.common.model.H5PurchasesCallback;
import com.iap.common.model.H5SkuDetailsCallback;
import com.iap.common.model.IBillingClientImpl;
import com.iap.common.model.LaunchBillingCallback;
import com.iap.common.model.PurchasesCallback;
import com.iap.common.model.SkuDetailsCallback;
import com.iap.common.model.WebBillingHelper;
import com.iap.common.ui.ClientPaymentWebActivity;
import com.iap.common.ui.ProxyBillingActivity;
import com.iap.common.util.CommonUtils;
import com.iap.common.util.SystemPropertiesUtils;
import com.iap.common.web.PaymentWebView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin front for one process-wide BillingClientManager singleton. Listeners, connection state and
 * the web-payment flag live there, so every BillingClient instance shares them.
 */
public class BillingClient extends IBillingClient {

    @Deprecated
    public static Builder newBuilder(@NonNull Context ctx) {
        BillingClientManager mClientImp = BillingClientManager.Holder.INSTANCE;
        mClientImp.init(ctx);
        return new Builder();
    }

    public static Builder newBuilder(@NonNull Activity activity) {
        BillingClientManager mClientImp = BillingClientManager.Holder.INSTANCE;
        mClientImp.init((Context) activity);
        return new Builder();
    }

    /**
     * Only hands the purchases listener to the manager. If setListener was never called, null is
     * passed on as-is, and a later build() replaces any earlier listener.
     */
    private BillingClient(Builder builder) {
        BillingClientManager mClientImp = BillingClientManager.getInstance();
        mClientImp.setPurchasesUpdatedListener(builder.purchasesUpdatedListener);
    }

    /**
     * The state listener is replaced on every call. When already ready it is told at once without
     * reconnecting. Otherwise the stored connection message is cleared first, so a message from an
     * earlier attempt is not carried into this one.
     */
    public void startConnection(@NonNull BillingClientStateListener listener) {
        BillingClientManager mClientImp = BillingClientManager.Holder.INSTANCE;
        mClientImp.stateListener = listener;
        Log.d(mClientImp.tag, "startConnection");
        if (mClientImp.isReady()) {
            mClientImp.notifyConnected();
        } else {
            ConnectionInfo.Holder.INSTANCE.message = "";
            mClientImp.connect();
        }
    }

    public boolean isReady() {
        BillingClientManager mClientImp = BillingClientManager.Holder.INSTANCE;
        return mClientImp.isReady();
    }

    @Deprecated
    public boolean supportSubscription() {
        IBillingClientImpl clientImp = BillingClientManager.Holder.INSTANCE;
        Log.d(clientImp.tag, "supportSubscription");
        boolean contains;
        if (clientImp.isReady() && !clientImp.useWebPayment && clientImp.pluginVersionCode >= 121
                && clientImp.supportedRegions != null) {
            String region = SystemPropertiesUtils.get("ro.miui.region");
            if (TextUtils.isEmpty(region)) {
                // The region system property is empty, so the default locale's country is used
                // instead.
                region = Locale.getDefault().getCountry();
            }
            String upperRegion = region.toUpperCase();
            Log.d(clientImp.tag, "supportSubscription\uff1acurrent device region " + upperRegion);
            contains = clientImp.supportedRegions.contains(upperRegion);
        } else {
            contains = false;
        }
        return contains;
    }

    public void endConnection() {
        IBillingClientImpl mClientImp = BillingClientManager.Holder.INSTANCE;
        // In web mode the shared web view is destroyed and dropped. The web flag is cleared on
        // every call, even when the client was never connected.
        if (mClientImp.useWebPayment) {
            WebBillingHelper webHelper = WebBillingHelper.Holder.INSTANCE;
            PaymentWebView webView = webHelper.webView;
            if (webView != null) {
                webView.destroy();
                webHelper.webView = null;
            }
        }
        mClientImp.useWebPayment = false;
        // Unbinds only with a context and a connection present and the client ready; afterwards
        // the state is reset to 0.
        if (!CommonUtils.isAnyNull(new Object[]{mClientImp.context, mClientImp.serviceConnection})
                && mClientImp.isReady()) {
            Log.d(mClientImp.tag, "endConnection");
            mClientImp.context.unbindService(mClientImp.serviceConnection);
            mClientImp.billingService = null;
            mClientImp.connectionState = 0;
        }
    }

    public void querySkuDetailsAsync(@NonNull SkuDetailsParams params, @NonNull SkuDetailsResponseListener listener) {
        BillingClientManager mClientImp = BillingClientManager.Holder.INSTANCE;
        // The manager holds one stored listener per query type. A second query sent before the
        // first answers overwrites it. When not ready, the listener is called at once with an
        // empty list.
        synchronized (mClientImp) {
            if (!mClientImp.isReady()) {
                listener.onSkuDetailsResponse(mClientImp.notReadyResult(), Collections.emptyList());
            } else {
                Log.d(mClientImp.tag, "querySkuDetailsAsync");
                mClientImp.skuDetailsListener = listener;
                String skuType = params.getSkuType();
                List<String> skuList = params.getSkuList();
                if (mClientImp.useWebPayment) {
                    WebBillingHelper webHelper = WebBillingHelper.Holder.INSTANCE;
                    H5SkuDetailsCallback callback = new H5SkuDetailsCallback(mClientImp);
                    Log.d(webHelper.tag, "querySkuDetailsH5");
                    JSONObject request = new JSONObject();
                    try {
                        request.put("skuType", skuType);
                        JSONArray array = new JSONArray();
                        // Builds e.g. {"skuType":"t","skuList":[{"id":"a"},{"id":"b"}]}. The list
                        // must not be null.
                        for (int index = 0; index < skuList.size(); index++) {
                            array.put(new JSONObject().put("id", skuList.get(index)));
                        }
                        request.put("skuList", array);
                    } catch (JSONException e) {
                        // Only printed; the request is still sent with whatever was built before
                        // the failure.
                        e.printStackTrace();
                    }
                    // The JSON text is quoted so it reaches the page as one JavaScript string
                    // literal.
                    webHelper.loadJavascript("javascript:window.querySkuList(" + JSONObject.quote(request.toString()) + ")", callback);
                } else {
                    try {
                        mClientImp.recordEvent(6);
                        mClientImp.billingService.querySkuDetails(skuType, skuList, new SkuDetailsCallback(mClientImp));
                    } catch (Exception e) {
                        // Only logged; nothing is reported to the listener from here.
                        Log.d(mClientImp.tag, "querySkuDetailsAsync exception :" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * The returned result only says whether the launch was started. Checks run in order: not
     * ready, null skuDetails (code 6), then the repeat-launch throttle.
     */
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        BillingClientManager mClientImp = BillingClientManager.Holder.INSTANCE;
        if (!mClientImp.isReady()) {
            return mClientImp.notReadyResult();
        }
        ISkuDetails skuDetails = params.getSkuDetails();
        if (skuDetails == null) {
            return mClientImp.buildResult(6, "skuDetails is null");
        }
        Log.d(mClientImp.tag, "launchBillingFlow");
        String type = skuDetails.getType();
        String sku = skuDetails.getSku();
        String obfuscatedAccountId = params.getObfuscatedAccountId();
        String obfuscatedProfileId = params.getObfuscatedProfileId();
        String webHookUrl = params.getWebHookUrl();
        Bundle bundle = new Bundle();
        bundle.putString("sku", params.getSkuDetails().getSku());
        // Old token and replacement mode are sent only when update params were set.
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
        // A launch is accepted only after at least 1500 ms since the last accepted one. Rejected
        // calls do not move lastLaunchTime: with an accept at t=0, a retry at 1000 is refused and
        // one at 1600 is accepted. If the wall clock moves backwards, the interval is negative and
        // the call is refused.
        long interval = currentTimeMillis - mClientImp.lastLaunchTime;
        Log.d(mClientImp.tag, "launchBillingFlow.interval = " + interval);
        // 1.5 秒内重复发起支付时忽略
        boolean tooFast;
        if (interval < 1500L) {
            tooFast = true;
        } else {
            // The time is recorded before the launch is attempted, so a launch that later fails
            // still starts a new window.
            mClientImp.lastLaunchTime = currentTimeMillis;
            tooFast = false;
        }
        int responseCode;
        if (tooFast) {
            responseCode = 6;
        } else if (mClientImp.useWebPayment) {
            // The web activity gets only the shared bundle: no package name, sku type or developer
            // version.
            mClientImp.prepareLaunch();
            Intent intent = new Intent(activity, ClientPaymentWebActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
            responseCode = 0;
        } else {
            // 低版本插件通过服务发起支付
            if (mClientImp.pluginVersionCode < 113) {
                Log.d(mClientImp.tag, "launchFlowForLowVersion = ");
                try {
                    mClientImp.recordEvent(7);
                    mClientImp.billingService.setWebHookUrl(webHookUrl);
                    mClientImp.billingService.launchBillingFlow(sku, obfuscatedAccountId, obfuscatedProfileId,
                            new LaunchBillingCallback(mClientImp, activity));
                } catch (Exception e) {
                    mClientImp.recordEvent(17);
                }
            } else {
                Log.d(mClientImp.tag, "launchFlowDirectly = ");
                mClientImp.recordEvent(8);
                mClientImp.prepareLaunch();
                Intent intent = new Intent(activity, ProxyBillingActivity.class);
                intent.putExtra("packageName", ((Context) activity).getPackageName());
                intent.putExtra("skuType", type);
                // Developer version fields are added to the bundle only on this path.
                bundle.putString("devVersionName", mClientImp.devVersionName);
                bundle.putInt("devVersionCode", mClientImp.devVersionCode);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
            responseCode = 0;
        }
        // Codes with no matching branch get an empty message.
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

    public void queryPurchasesAsync(@NonNull String skuType, @NonNull PurchasesResponseListener listener) {
        BillingClientManager mClientImp = BillingClientManager.Holder.INSTANCE;
        // Same rules as querySkuDetailsAsync: serialized on the manager, one stored listener,
        // immediate empty list when not ready.
        synchronized (mClientImp) {
            if (!mClientImp.isReady()) {
                listener.onQueryPurchasesResponse(mClientImp.notReadyResult(), Collections.emptyList());
            } else {
                Log.d(mClientImp.tag, "queryPurchasesAsync = ");
                mClientImp.purchasesListener = listener;
                if (mClientImp.useWebPayment) {
                    WebBillingHelper.Holder.INSTANCE.queryPurchases(mClientImp.context, skuType,
                            new H5PurchasesCallback(mClientImp));
                } else {
                    try {
                        mClientImp.recordEvent(9);
                        // Exceptions are only logged; the listener is not called from here.
                        mClientImp.billingService.queryPurchases(skuType, new PurchasesCallback(mClientImp));
                    } catch (Exception e) {
                        Log.d(mClientImp.tag, "queryPurchasesAsync exception :" + e.getMessage());
                    }
                }
            }
        }
    }

    public void acknowledgePurchase(@NonNull String token, @NonNull AcknowledgePurchaseResponseListener listener) {
        BillingClientManager mClientImp = BillingClientManager.Holder.INSTANCE;
        // The listener is called at once when not ready, otherwise it is stored and overwrites any
        // earlier one.
        if (!mClientImp.isReady()) {
            listener.onAcknowledgePurchaseResponse(mClientImp.notReadyResult());
        } else {
            Log.d(mClientImp.tag, "acknowledgePurchase = ");
            mClientImp.acknowledgeListener = listener;
            if (mClientImp.useWebPayment) {
                WebBillingHelper webHelper = WebBillingHelper.Holder.INSTANCE;
                H5AcknowledgeCallback callback = new H5AcknowledgeCallback(mClientImp);
                Log.d(webHelper.tag, "acknowledgePurchaseH5");
                // The token is quoted so it is passed as a JavaScript string literal.
                webHelper.loadJavascript("javascript:window.acknowledgePurchase(" + JSONObject.quote(token) + ")", callback);
            } else {
                try {
                    mClientImp.recordEvent(10);
                    mClientImp.billingService.acknowledgePurchase(token, new AcknowledgeCallback(mClientImp));
                } catch (Exception e) {
                    Log.d(mClientImp.tag, StringBuilderHelper.create("acknowledgePurchase exception :")
                            .append(e.getMessage()).toString());
                }
            }
        }
    }

    public void consumeAsync(@NonNull String token, @NonNull ConsumeResponseListener listener) {
        BillingClientManager mClientImp = BillingClientManager.Holder.INSTANCE;
        if (!mClientImp.isReady()) {
            // When not ready, the listener gets an empty token string.
            listener.onConsumeResponse(mClientImp.notReadyResult(), "");
        } else {
            Log.d(mClientImp.tag, "consumePurchase = ");
            mClientImp.consumeListener = listener;
            if (mClientImp.useWebPayment) {
                WebBillingHelper webHelper = WebBillingHelper.Holder.INSTANCE;
                // The callback keeps the token so the result can name the purchase it belongs to.
                H5ConsumeCallback callback = new H5ConsumeCallback(mClientImp, token);
                Log.d(webHelper.tag, "consumePurchaseH5");
                webHelper.loadJavascript("javascript:window.consumePurchase(" + JSONObject.quote(token) + ")", callback);
            } else {
                try {
                    mClientImp.recordEvent(11);
                    mClientImp.billingService.consumePurchase(token, new ConsumeCallback(mClientImp, token));
                } catch (Exception e) {
                    Log.d(mClientImp.tag, StringBuilderHelper.create("consumePurchase exception :")
                            .append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * No field is required; build() performs no checks.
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
        BillingClientManager mClientImp = BillingClientManager.Holder.INSTANCE;
        mClientImp.enableFloatView(activity);
    }

    @Deprecated
    public void dismissFloatView() {
        BillingClientManager mClientImp = BillingClientManager.Holder.INSTANCE;
        // Dismisses only when the float view is not already hidden.
        if (!mClientImp.isFloatViewHidden()) {
            FloatViewManager.Holder.INSTANCE.dismiss();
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
        IBillingClientImpl mClientImp = BillingClientManager.Holder.INSTANCE;
        // Plugin info is refreshed first so the log below shows the current version code.
        mClientImp.refreshPluginInfo();
        Intent intent = CommonUtils.buildIntent("com.xiaomi.global.payment.MI_SUBSCRIPTION_LIST",
                "com.xiaomi.global.payment.MI_SUBSCRIPTION_LIST_DISCOVER");
        // When no activity handles the intent, the call only logs, and no result reaches the
        // caller's onActivityResult.
        if (!CommonUtils.isIntentAvailable(activity, intent)) {
            Log.d(mClientImp.tag,
                    StringBuilderHelper.create("Current client doesn't support subscriptions.PluginVersionCode = ")
                            .append(mClientImp.pluginVersionCode).toString());
        } else {
            intent.putExtra("flag", "billingClient");
            Bundle bundle = new Bundle();
            bundle.putString("packageName", ((Context) activity).getPackageName());
            bundle.putString("reserve_data", reserve_data);
            intent.putExtras(bundle);
            // The result returns to the caller's onActivityResult with reserve_request as the
            // request code.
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
        IBillingClientImpl mClientImp = BillingClientManager.Holder.INSTANCE;
        // An empty token stops here, before plugin info is refreshed or any intent is built.
        if (CommonUtils.isAnyEmpty(new String[]{purchaseToken})) {
            Log.d(mClientImp.tag, "purchaseToken is empty");
        } else {
            mClientImp.refreshPluginInfo();
            Intent intent = CommonUtils.buildIntent("com.xiaomi.global.payment.MI_SUBSCRIPTION_DETAIL",
                    "com.xiaomi.global.payment.MI_SUBSCRIPTION_DETAIL_DISCOVER");
            // Same rule as linkedSubsList: without a handling activity, only a log line is
            // written.
            if (!CommonUtils.isIntentAvailable(activity, intent)) {
                Log.d(mClientImp.tag,
                        StringBuilderHelper.create("Current client doesn't support subscriptions.PluginVersionCode = ")
                                .append(mClientImp.pluginVersionCode).toString());
            } else {
                intent.putExtra("flag", "billingClient");
                Bundle bundle = new Bundle();
                bundle.putString("packageName", ((Context) activity).getPackageName());
                bundle.putString("purchaseToken", purchaseToken);
                bundle.putString("reserve_data", reserve_data);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, reserve_request);
            }
        }
    }
}
