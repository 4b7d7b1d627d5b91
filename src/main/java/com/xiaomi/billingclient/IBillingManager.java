/*
 * Client-side binding to the provider app's billing service. A caller gets a Proxy from
 * Stub.asInterface on the service binder and calls its methods. Each call writes the interface
 * token, then its arguments, then the callback binder for calls that answer, and blocks in
 * transact. Every result except the plugin version comes back through IBillingCallback. Stub is
 * the matching receiving side and decodes the same layout, so the codes, the argument order and
 * DESCRIPTOR must match the service exactly.
 */
package com.xiaomi.billingclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the provider app's billing service, written the way aidl would generate it.
 * Each call answers through the callback binder {@link IBillingCallback}.
 */
public interface IBillingManager extends IInterface {
    /**
     * Written first into every request and checked by enforceInterface; a different value makes
     * the receiving side reject the call.
     */
    String DESCRIPTOR = "com.xiaomi.billingclient.IBillingManager";

    int getPluginVersion() throws RemoteException;

    void sendNetData(String data, String path, IBillingCallback callback) throws RemoteException;

    void reportEvent(String action, String json) throws RemoteException;

    void querySkuDetails(String skuType, List<String> skuList, IBillingCallback callback) throws RemoteException;

    void setWebHookUrl(String url) throws RemoteException;

    void launchBillingFlow(String sku, String obfuscatedAccountId, String obfuscatedProfileId, IBillingCallback callback)
            throws RemoteException;

    void queryPurchases(String skuType, IBillingCallback callback) throws RemoteException;

    void acknowledgePurchase(String token, IBillingCallback callback) throws RemoteException;

    void consumePurchase(String token, IBillingCallback callback) throws RemoteException;

    /**
     * Service side: unmarshals each call and hands it to the implementation.
     */
    abstract class Stub extends Binder implements IBillingManager {
        /**
         * Codes run from 1 for getPluginVersion to 9 for consumePurchase, since
         * FIRST_CALL_TRANSACTION is 1. The order must match the service, and inserting a method in
         * the middle would shift every later code.
         */
        static final int TRANSACTION_getPluginVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendNetData = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_reportEvent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_querySkuDetails = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setWebHookUrl = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_launchBillingFlow = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_queryPurchases = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_acknowledgePurchase = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBillingManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A same-process binder returns the implementation itself; a remote binder gets a
            // Proxy, and every Proxy call becomes a blocking transact.
            return local instanceof IBillingManager ? (IBillingManager) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any code outside 1 to 9, such as Binder's own INTERFACE_TRANSACTION, goes to the
            // default Binder handling.
            if (code < TRANSACTION_getPluginVersion || code > TRANSACTION_consumePurchase) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getPluginVersion:
                    int version = getPluginVersion();
                    // The only call that returns a value: the exception slot is written before the
                    // int, matching Proxy.getPluginVersion, which reads them in that order.
                    reply.writeNoException();
                    reply.writeInt(version);
                    return true;
                case TRANSACTION_sendNetData:
                    // Reads follow the Proxy's write order of data, path and then the callback
                    // binder; a null binder gives a null callback.
                    sendNetData(data.readString(), data.readString(), IBillingCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_reportEvent:
                    reportEvent(data.readString(), data.readString());
                    break;
                case TRANSACTION_querySkuDetails:
                    // createStringArrayList pairs with writeStringList; a null list written by the
                    // caller arrives as null.
                    querySkuDetails(data.readString(), data.createStringArrayList(),
                            IBillingCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_setWebHookUrl:
                    setWebHookUrl(data.readString());
                    break;
                case TRANSACTION_launchBillingFlow:
                    launchBillingFlow(data.readString(), data.readString(), data.readString(),
                            IBillingCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_queryPurchases:
                    queryPurchases(data.readString(), IBillingCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_acknowledgePurchase:
                    acknowledgePurchase(data.readString(), IBillingCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                // The range check above leaves only consumePurchase for the default branch.
                default:
                    consumePurchase(data.readString(), IBillingCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
            }
            // Void calls reply with only the exception slot; their results travel through the
            // callback instead.
            reply.writeNoException();
            return true;
        }

        /**
         * Client side: marshals each call into a Parcel for the remote service.
         */
        public static class Proxy implements IBillingManager {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getPluginVersion() throws RemoteException {
                // obtain writes the interface token first, which onTransact checks with
                // enforceInterface before reading any argument.
                Parcel in = obtain();
                Parcel out = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_getPluginVersion, in, out, 0);
                    out.readException();
                    // readException rethrows a failure the service reported, so the int is read
                    // only after a normal reply.
                    return out.readInt();
                } finally {
                    out.recycle();
                    in.recycle();
                }
            }

            @Override
            public void sendNetData(String data, String path, IBillingCallback callback) throws RemoteException {
                Parcel in = obtain();
                in.writeString(data);
                in.writeString(path);
                // The callback is written last through the three-argument call, matching
                // onTransact, which reads the binder after the string arguments.
                call(TRANSACTION_sendNetData, in, callback);
            }

            @Override
            public void reportEvent(String action, String json) throws RemoteException {
                Parcel in = obtain();
                in.writeString(action);
                in.writeString(json);
                // No callback binder is written here, and onTransact reads none for reportEvent.
                call(TRANSACTION_reportEvent, in);
            }

            @Override
            public void querySkuDetails(String skuType, List<String> skuList, IBillingCallback callback) throws RemoteException {
                Parcel in = obtain();
                in.writeString(skuType);
                in.writeStringList(skuList);
                call(TRANSACTION_querySkuDetails, in, callback);
            }

            @Override
            public void setWebHookUrl(String url) throws RemoteException {
                Parcel in = obtain();
                in.writeString(url);
                call(TRANSACTION_setWebHookUrl, in);
            }

            @Override
            public void launchBillingFlow(String sku, String obfuscatedAccountId, String obfuscatedProfileId,
                    IBillingCallback callback) throws RemoteException {
                Parcel in = obtain();
                in.writeString(sku);
                in.writeString(obfuscatedAccountId);
                in.writeString(obfuscatedProfileId);
                call(TRANSACTION_launchBillingFlow, in, callback);
            }

            @Override
            public void queryPurchases(String skuType, IBillingCallback callback) throws RemoteException {
                Parcel in = obtain();
                in.writeString(skuType);
                call(TRANSACTION_queryPurchases, in, callback);
            }

            @Override
            public void acknowledgePurchase(String token, IBillingCallback callback) throws RemoteException {
                Parcel in = obtain();
                in.writeString(token);
                call(TRANSACTION_acknowledgePurchase, in, callback);
            }

            @Override
            public void consumePurchase(String token, IBillingCallback callback) throws RemoteException {
                Parcel in = obtain();
                in.writeString(token);
                call(TRANSACTION_consumePurchase, in, callback);
            }

            private static Parcel obtain() {
                Parcel in = Parcel.obtain();
                in.writeInterfaceToken(DESCRIPTOR);
                return in;
            }

            /**
             * Ends the call's arguments with the callback's binder.
             */
            private void call(int code, Parcel in, IBillingCallback callback) throws RemoteException {
                // A null callback is sent as a null binder, and Stub.asInterface on the service
                // side turns it back into null.
                in.writeStrongBinder(callback == null ? null : callback.asBinder());
                call(code, in);
            }

            private void call(int code, Parcel in) throws RemoteException {
                Parcel out = Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous: the thread waits until the service's
                    // onTransact returns, and the callback may fire during or after that wait.
                    remote.transact(code, in, out, 0);
                    out.readException();
                } finally {
                    out.recycle();
                    // Both Parcels are recycled even when transact throws, so callers must not
                    // reuse in after a call.
                    in.recycle();
                }
            }
        }
    }
}
