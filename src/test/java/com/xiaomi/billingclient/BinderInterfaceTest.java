/*
 * Checks that every call of the billing manager binder interface, and every callback answer,
 * survives marshalling through Parcels. A local Stub records each call in the shared log and
 * answers through a Proxy of the callback, so both directions go through transact and onTransact.
 * The test drives every method through a Proxy wrapping that Stub and compares the log in call
 * order. A local Binder's transact calls onTransact directly, so each answer is logged right after
 * its call.
 */
package com.xiaomi.billingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderInterfaceTest {
    /**
     * Shared by the service stub and the callback stub; the final assertion relies on entries
     * arriving in strict call order.
     */
    private final List<String> log = new ArrayList<>();

    /** The service answers through a Proxy of the callback, so the answer crosses a Parcel too. */
    private static IBillingCallback remote(IBillingCallback callback) {
        // Wrapping the callback's binder in a new Proxy, rather than calling the Stub directly,
        // makes the answer be written to and read from a Parcel as well.
        return new IBillingCallback.Stub.Proxy(callback.asBinder());
    }

    /**
     * Each method logs its arguments with a fixed prefix and, where a callback is given, answers
     * once, mixing onSuccess and onFailure so that both callback methods are marshalled.
     */
    private final IBillingManager.Stub service = new IBillingManager.Stub() {
        // No callback here; the value travels back in the reply Parcel and is checked as 121.
        @Override public int getPluginVersion() { return 121; }
        @Override public void sendNetData(String data, String path, IBillingCallback cb) throws RemoteException {
            log.add("net " + data + " " + path);
            remote(cb).onSuccess("{\"config\":1}");
        }
        @Override public void reportEvent(String action, String json) { log.add("event " + action + " " + json); }
        @Override public void querySkuDetails(String type, List<String> skus, IBillingCallback cb) throws RemoteException {
            log.add("sku " + type + " " + skus);
            // Both the failure code 4 and its message must survive the Parcel, which the expected
            // "fail 4 no such sku" entry checks.
            remote(cb).onFailure(4, "no such sku");
        }
        @Override public void setWebHookUrl(String url) { log.add("hook " + url); }
        @Override public void launchBillingFlow(String sku, String account, String profile, IBillingCallback cb) throws RemoteException {
            log.add("launch " + sku + " " + account + " " + profile);
            remote(cb).onSuccess("payInfo");
        }
        @Override public void queryPurchases(String type, IBillingCallback cb) throws RemoteException {
            log.add("purchases " + type);
            remote(cb).onSuccess("{\"purchases\":[]}");
        }
        @Override public void acknowledgePurchase(String token, IBillingCallback cb) throws RemoteException {
            log.add("ack " + token);
            remote(cb).onFailure(8, "unknown token");
        }
        @Override public void consumePurchase(String token, IBillingCallback cb) throws RemoteException {
            log.add("consume " + token);
            // An empty answer checks that empty data stays empty: the log entry becomes "ok " with
            // a trailing space, not "ok null".
            remote(cb).onSuccess("");
        }
    };

    /**
     * Logs answers as "ok data" or "fail code message", so they interleave with the service
     * entries in one list.
     */
    private final IBillingCallback.Stub callback = new IBillingCallback.Stub() {
        @Override public void onSuccess(String data) { log.add("ok " + data); }
        @Override public void onFailure(int code, String message) { log.add("fail " + code + " " + message); }
    };

    @Test
    public void proxyCarriesEachCallAndAnswerThroughParcels() throws Exception {
        // asInterface on a local Stub returns the Stub itself, which would bypass Parcels; the
        // next line therefore builds an explicit Proxy.
        assertSame(service, IBillingManager.Stub.asInterface(service));
        IBillingManager proxy = new IBillingManager.Stub.Proxy(service);

        assertEquals(121, proxy.getPluginVersion());
        proxy.sendNetData("{}", "sdk/v1/loadConfig", callback);
        proxy.reportEvent("cashier_process", "{\"logic_point\":6}");
        proxy.querySkuDetails("inapp", Arrays.asList("gem", "coin"), callback);
        proxy.setWebHookUrl("https://hook.example");
        // A null profile must survive the Parcel; it appears as "null" in the logged string.
        proxy.launchBillingFlow("gem", "acc", null, callback);
        proxy.queryPurchases("subs", callback);
        proxy.acknowledgePurchase("t1", callback);
        proxy.consumePurchase("t2", callback);

        // Each call entry is followed directly by its callback answer, which shows that every
        // answer arrives before the next call returns.
        assertEquals(Arrays.asList(
                "net {} sdk/v1/loadConfig", "ok {\"config\":1}",
                "event cashier_process {\"logic_point\":6}",
                "sku inapp [gem, coin]", "fail 4 no such sku",
                "hook https://hook.example",
                "launch gem acc null", "ok payInfo",
                "purchases subs", "ok {\"purchases\":[]}",
                "ack t1", "fail 8 unknown token",
                "consume t2", "ok "), log);
    }
}
