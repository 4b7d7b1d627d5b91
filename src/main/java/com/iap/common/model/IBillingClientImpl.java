/*
 * Connects the SDK to the billing service and falls back to an H5 page when binding fails.
 * onServiceConnected turns the binder into an IBillingManager, sends the dispatch mode and reports
 * setup to stateListener; a binder death clears state and binds again. The H5 path loads the page
 * on the main thread, waits up to four seconds on initTask in a pool thread, then sets h5Mode.
 * isReady combines billingManager, connectState and h5Mode from both paths. init must run first to
 * set context. Several methods cast this to BillingResultDispatcher, which supplies the listeners.
 */
package com.iap.common.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.iap.common.constants.ApiConstants;
import com.iap.common.util.CommonUtils;
import com.iap.common.util.DeviceInfo;
import com.iap.common.util.EventJsonBuilder;
import com.iap.common.util.ExecutorHolder;
import com.iap.common.web.SdkWebView;
import com.xiaomi.billingclient.IBillingManager;
import com.xiaomi.billingclient.api.BillingClientStateListener;
import com.xiaomi.billingclient.api.Purchase;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 与IAP SDK外部通信的抽象核心类
 */
public abstract class IBillingClientImpl {
    /**
     * connectState is 0 when not bound, as set on disconnect and binder death, and becomes connect
     * once the service is bound.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectState {
        //启动中
        int process = 1;
        //已启动
        int connect = 2;
    }

    /**
     * isFloatUnsupported treats any plugin version below V_113 as lacking the floating view.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PluginVersionCode {
       //插件服务版本号113
        int V_113 = 113;
        //插件服务版本号121
        int V_121 = 121;
    }

    //主线程Handler，保证任意线程切换到主线程
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final String logTag = getClass().getSimpleName();

    //当前插件版本号
    public int pluginVersion;
    //是否使用浮标功能
    public boolean floatViewEnabled;
    /**
     * Weak, so the recorded activity can still be garbage-collected; it stays null until
     * enableFloatView runs.
     */
    public WeakReference<Activity> activityRef;
    //初始化异步Task
    public final FutureTask<Void> initTask = new FutureTask<>(() -> null);

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(logTag, "onServiceConnected");
            IBillingManager manager;
            if (service == null) {
                manager = null;
            } else {
                // A binder from the same process returns its local object; otherwise calls go
                // through the generated Proxy over the binder.
                IInterface localInterface = service.queryLocalInterface("com.xiaomi.billingclient.IBillingManager");
                if (localInterface instanceof IBillingManager) {
                    manager = (IBillingManager) localInterface;
                } else {
                    manager = new IBillingManager.Stub.Proxy(service);
                }
            }
            billingManager = manager;
            connectState = ConnectState.connect;
            //通知插件当前的分发模式
            Log.d(logTag, "notifyDispatchMode");
            try {
                // Native mode relies on billingManager and connectState in isReady; only the H5
                // path sets h5Mode to true.
                h5Mode = false;
                // Registers deathRecipient so that a dead service triggers cleanup and a rebind.
                // If this or getPluginVersion throws, pluginVersion keeps its old value (0 on
                // first connect), which makes isFloatUnsupported true.
                service.linkToDeath(deathRecipient, 0);
                pluginVersion = billingManager.getPluginVersion();
                Log.d(logTag, "pluginVersion = " + pluginVersion);
            } catch (Exception e) {
                Log.d(logTag, "notifyDispatchMode fail = " + e.getMessage());
            }
            JSONObject modeJson = new JSONObject();
            try {
                // sdkMode 1 goes to the service's dispatch-mode path, and the reply is handled by
                // SendNetDataCallback.
                modeJson.put("sdkMode", 1);
            } catch (JSONException ignored) {
            }
            String data = modeJson.toString();
            SendNetDataCallback callback = new SendNetDataCallback(IBillingClientImpl.this);
            try {
                billingManager.sendNetData(data, ApiConstants.dispatchModePath, callback);
            } catch (Exception e) {
                Log.d(logTag, "sendNetData fail = " + e.getMessage());
            }
            BillingResultDispatcher dispatcher = (BillingResultDispatcher) IBillingClientImpl.this;
            BillingClientStateListener stateListener = dispatcher.stateListener;
            if (stateListener != null) {
                // Code 0 is reported even if the version or mode calls above failed, because those
                // errors are only logged.
                stateListener.onBillingSetupFinished(dispatcher.buildResult(0, "service bind success"));
            }
            // Reports logic point 30 through sendToService after setup is announced.
            reportCashierProcess(30);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(logTag, "onServiceDisconnected");
            billingManager = null;
            // 0 marks the service as not bound, so isReady returns false unless H5 mode set
            // h5Mode.
            connectState = 0;
        }
    };

    public final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.d(logTag, "DeathRecipient.binderDied");
            // Unlinks from the dead binder before dropping the manager. Clearing the manager and
            // state then ends native readiness until a rebind connects.
            if (billingManager != null) {
                billingManager.asBinder().unlinkToDeath(deathRecipient, 0);
            }
           //服务断开后清空连接方式，并重新尝试绑定服务
            SdkConfigHolder.Holder.INSTANCE.connectMode = "";
            billingManager = null;
            connectState = 0;
            // Rebinding repeats the whole choice, so it can end in H5 mode if binding now fails.
            bindBillingService();
        }
    };

    /**
     * 绑定基线服务
     */
    public final void bindBillingService() {
        try {
            DeviceInfo.fetchAdvertisingId(context);
            Intent intent = createBindIntent();
            // A true return only means the bind was requested; native readiness comes later in
            // onServiceConnected. A false return, or any exception in these steps (including a
            // null context before init), starts the H5 fallback.
            if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                Log.d(logTag, "bind service success");
                SdkConfigHolder.Holder.INSTANCE.connectMode = "native";
            } else {
                Log.d(logTag, "bind service fail");
                //异步加载H5操作
                startH5ModeAsync();
            }
        } catch (Exception e) {
            Log.d(logTag, "bind service exception = " + e.getMessage());
            //异步加载H5操作
            startH5ModeAsync();
        }
    }

    /**
     * 创建业务bindIntent服务
     */
    public final Intent createBindIntent() {
        Intent intent = new Intent();
        intent.setAction("com.xiaomi.global.payment.BIND_SERVICE");
        //检查应用是否处于启用状态
        boolean appEnabled;
        // The configured package is targeted only when its state is ENABLED or DEFAULT. A disabled
        // state, a missing context or an uninstalled package (getApplicationEnabledSetting throws
        // IllegalArgumentException) selects the fallback package instead.
        if (context != null && !CommonUtils.isAnyEmpty(ApiConstants.packageName)) {
            try {
                int enableState = context.getPackageManager().getApplicationEnabledSetting(ApiConstants.packageName);
                Log.d("a", "enableState = " + enableState);
                appEnabled = enableState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        || enableState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
            } catch (IllegalArgumentException e) {
                Log.d("a", "enableState.exception = " + e.getMessage());
                appEnabled = false;
            }
        } else {
            Log.d("a", "checkApplicationEnabled params is empty");
            appEnabled = false;
        }
        if (appEnabled) {
            Log.d(logTag, "bind get apps");
            intent.setPackage(ApiConstants.packageName);
            // Records which package the bind intent targets.
            SdkConfigHolder.Holder.INSTANCE.connectPackage = ApiConstants.packageName;
        } else {
            Log.d(logTag, "bind discover");
            intent.setPackage("com.xiaomi.discover");
            SdkConfigHolder.Holder.INSTANCE.connectPackage = "com.xiaomi.discover";
        }
        return intent;
    }

    /**
     * 异步任务方式，加载H5模式
     */
    public final void startH5ModeAsync() {
        // Runs on the pool because runH5ModeTask blocks while it waits for the page.
        ExecutorHolder.THREAD_POOL.execute(this::runH5ModeTask);
    }

    //H5模式初始化任务
    private void runH5ModeTask() {
        SdkConfigHolder.Holder.INSTANCE.connectMode = "h5";
        //初始化任务
        postInitH5WebView();
        try {
            // initTask does nothing in its body; running it, which H5LoadListener does, only marks
            // it done. Once done, this get returns at once. On timeout or interruption setup still
            // finishes, so stateListener gets code 0 even if the page never loaded.
            initTask.get(4, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Log.d(logTag, "h5 mode task : " + e.getMessage());
        }
        Log.d(logTag, "h5 mode task finish ");
        // Posted so onSetupFinished, and the listener it calls, run on the main thread.
        mainHandler.post(this::onSetupFinished);
    }

    /**
     * 主线程中加载H5模式加载网页操作
     */
    public final void postInitH5WebView() {
        // The SdkWebView is created and loaded on the main thread, as WebView requires.
        mainHandler.post(this::initH5WebView);
    }

    /**
     * 初始化h5视图
     */
    private void initH5WebView() {
        H5Bridge bridge = H5Bridge.Holder.INSTANCE;
        H5LoadListener loadListener = new H5LoadListener(this);
        Log.d(bridge.logTag, "initH5WebView.listener");
        Log.d(bridge.logTag, "initH5WebView");
        // Replaces any earlier webView in the shared bridge; the load listener is attached after
        // loadUrl is called.
        bridge.webView = new SdkWebView(context);
        bridge.webView.loadUrl(ApiConstants.messageUrl);
        bridge.webView.setWebViewLoadListener(loadListener);
    }

    public final void onSetupFinished() {
        // Setting h5Mode makes isReady true in H5 mode, even with no billingManager.
        h5Mode = true;
        // Reached on the main thread through runH5ModeTask's post, so the listener is called
        // directly.
        BillingResultDispatcher dispatcher = (BillingResultDispatcher) this;
        BillingClientStateListener stateListener = dispatcher.stateListener;
        if (stateListener != null) {
            stateListener.onBillingSetupFinished(dispatcher.buildResult(0, "service bind success"));
        }
    }

    /**
     * 解析商品详情结果
     */
    public abstract void handleSkuDetails(String skuDetailsResponse);

    /**
     * 处理查询查询默认订单
     */
    public abstract void handleQueryPurchases(String purchasesResponse);

    /**
     * 处理监听错误
     */
    public abstract void notifyError(int errorCode, String errorMessage);

    /**
     * 当前组件需要获取宿主应用相关信息
     */
    public Context context;
    public long lastLaunchTime = 0L;
    public IBillingManager billingManager;
    /**
     * binderDied writes this from a binder thread, and volatile makes the write visible to readers
     * such as isReady on other threads.
     */
    public volatile int connectState;
    public boolean h5Mode;
    public int versionCode;
    public String versionName;
    public List<String> supportedRegions;
    /**
     * Created once by showPaymentDialog and reused for every later payment.
     */
    public PurchaseReceiver purchaseReceiver;

    /**
     * 向service发送通知
     */
    public final synchronized void sendToService(String action, JSONObject json) {
        // Adds the device uuid to the caller's json in place. Every exception is swallowed,
        // including the one from a null billingManager after binding failed, so the event is
        // simply not sent.
        try {
            json.put("uuid", DeviceInfo.getUuid(context));
            billingManager.reportEvent(action, json.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * 开启默认浮标
     */
    public final void enableFloatView(Activity activity) {
        Log.d(logTag, "enableFloatView");
        // Only the first call has any effect; later activities are ignored even if the first one
        // has been collected.
        if (!floatViewEnabled) {
            floatViewEnabled = true;
            activityRef = new WeakReference<>(activity);
            Activity checkedActivity = activityRef.get();
            if (checkedActivity != null) {
                // Registered on the Application, so the callbacks see every activity of the app.
                checkedActivity.getApplication().registerActivityLifecycleCallbacks(new FloatingLifecycleCallbacks(this, checkedActivity));
            }
        }
    }

    /**
     * 通用判断是否不支持后端浮窗
     */
    public final boolean isFloatUnsupported() {
        // True when the plugin version is below 113 (including 0 before any connection) or when no
        // activity was recorded.
        return pluginVersion < PluginVersionCode.V_113 || activityRef == null;
    }

    /**
     * 初始化上下文，SDK常规启动调用点
     */
    public final void init(@NonNull Context context) {
        // Keeps only the application context, so no activity is held; the package name is shared
        // through SdkConfigHolder.
        this.context = context.getApplicationContext();
        SdkConfigHolder.Holder.INSTANCE.packageName = this.context.getPackageName();
        //获取当前应用的包名信息
        try {
            PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            // versionCode and versionName stay 0 and null if the package lookup fails.
            if (info != null) {
                versionCode = info.versionCode;
                versionName = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(logTag, "getDeveloperAppVersion exception :" + e.getMessage());
        }
        Log.d(logTag, "setContext");
        // Passing an Activity to init also turns on the floating view.
        if (context instanceof Activity) {
            Log.d(logTag, context.getClass().getSimpleName());
            enableFloatView((Activity) context);
        }
    }

    /**
     * 判断service组件是否可用
     */
    public final boolean isReady() {
        // H5 mode is ready through h5Mode; native mode needs a manager and state 2.
        return h5Mode || (!CommonUtils.isAnyNull(billingManager) && connectState == ConnectState.connect);
    }

    /**
     * 调起支付过程
     */
    public final void showPaymentDialog() {
        BillingResultDispatcher dispatcher = (BillingResultDispatcher) this;
        Log.d(logTag, "showPaymentDialog = ");
        if (dispatcher.purchasesUpdatedListener != null) {
            // Posts the show-payment-dialog notice with code 10 only when a purchase listener
            // exists; the receiver is registered either way.
            mainHandler.post(new PaymentDialogTask(dispatcher));
        }
        // One receiver is reused. It is registered again on each call and unregisters itself on
        // the first broadcast.
        if (purchaseReceiver == null) {
            purchaseReceiver = new PurchaseReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xiaomi.launch.billing.local.broad.action");
        LocalBroadcastManager.getInstance(context).registerReceiver(purchaseReceiver, intentFilter);
    }

    //购买结果回调过程广播接收
    public final class PurchaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reports logic point 31 first, for every broadcast received.
            reportCashierProcess(31);
            Log.d(logTag, "onReceive = ");
            if (purchaseReceiver != null) {
                // Unregisters before delivering, so only one result is handled after a
                // registration.
                LocalBroadcastManager.getInstance(IBillingClientImpl.this.context).unregisterReceiver(purchaseReceiver);
            }
            BillingResultDispatcher dispatcher = (BillingResultDispatcher) IBillingClientImpl.this;
            if (dispatcher.purchasesUpdatedListener != null && intent != null) {
                List<Purchase> purchases = new ArrayList<>();
                // A missing code extra reads as 9. Only code 0 adds a purchase, parsed from the
                // first string of the purchases extra; any other code delivers an empty list with
                // the intent's message.
                int code = intent.getIntExtra("code", 9);
                if (code == 0) {
                    String[] orderList = intent.getStringArrayExtra("purchases");
                    JsonParser.addParsedPurchase(purchases, orderList[0]);
                }
                dispatcher.purchasesUpdatedListener.onPurchasesUpdated(dispatcher.buildResult(code, intent.getStringExtra("message")), purchases);
                Log.d(dispatcher.logTag, "Purchases callback finish ===== ");
            }
        }
    }

    /**
     * 上报收银台流程节点
     */
    public final void reportCashierProcess(int logicPoint) {
        // Sends the JSON built for this point as a cashier_process event; it reaches the service
        // only when billingManager is set.
        sendToService("cashier_process", EventJsonBuilder.buildReportJson(logicPoint));
    }
}
