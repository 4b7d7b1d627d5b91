/*
 * Two-method binder callback used in both directions. The SDK side extends Stub to receive
 * answers, and the service side wraps the binder it receives with asInterface, which gives a Proxy
 * that marshals each answer back. Both sides must agree on DESCRIPTOR, on the transaction codes
 * and on the order of the fields in each Parcel.
 */
package com.xiaomi.billingclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback binder through which the provider's billing service answers one call: onSuccess(data)
 * on success, onFailure(code, message) on failure. Written the way aidl would generate it.
 */
public interface IBillingCallback extends IInterface {
    /** The interface token both sides check; the wire name, which the Java name does not change. */
    String DESCRIPTOR = "com.xiaomi.billingclient.b";
    int TRANSACTION_SUCCESS = IBinder.FIRST_CALL_TRANSACTION;
    /**
     * These are codes 1 and 2, since FIRST_CALL_TRANSACTION is 1; swapping them would send
     * successes to onFailure.
     */
    int TRANSACTION_FAILURE = IBinder.FIRST_CALL_TRANSACTION + 1;

    void onSuccess(String data) throws RemoteException;

    void onFailure(int code, String message) throws RemoteException;

    /**
     * Local side: callbacks extend it; the service side reaches it through asInterface.
     */
    abstract class Stub extends Binder implements IBillingCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBillingCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process queryLocalInterface finds the Stub itself, so calls skip
            // marshalling; otherwise a Proxy wraps the remote binder.
            return local instanceof IBillingCallback ? (IBillingCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_SUCCESS || code == TRANSACTION_FAILURE) {
                // Throws SecurityException when the caller wrote a different interface token.
                data.enforceInterface(DESCRIPTOR);
                if (code == TRANSACTION_SUCCESS) {
                    onSuccess(data.readString());
                } else {
                    // Reads the int and then the string, the order in which Proxy.onFailure writes
                    // them; any other order would misread the Parcel.
                    int resultCode = data.readInt();
                    onFailure(resultCode, data.readString());
                }
                // Lets the caller's readException return normally.
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Remote side: marshals each answer into a Parcel.
         */
        public static class Proxy implements IBillingCallback {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onSuccess(String data) throws RemoteException {
                Parcel in = Parcel.obtain();
                in.writeInterfaceToken(DESCRIPTOR);
                in.writeString(data);
                transact(TRANSACTION_SUCCESS, in);
            }

            @Override
            public void onFailure(int code, String message) throws RemoteException {
                Parcel in = Parcel.obtain();
                in.writeInterfaceToken(DESCRIPTOR);
                in.writeInt(code);
                in.writeString(message);
                transact(TRANSACTION_FAILURE, in);
            }

            private void transact(int code, Parcel in) throws RemoteException {
                Parcel out = Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous: this thread waits until the other side's
                    // onTransact has run the callback, and readException rethrows any exception it
                    // reported.
                    remote.transact(code, in, out, 0);
                    out.readException();
                } finally {
                    // Both Parcels go back to the pool even when transact throws.
                    out.recycle();
                    in.recycle();
                }
            }
        }
    }
}
