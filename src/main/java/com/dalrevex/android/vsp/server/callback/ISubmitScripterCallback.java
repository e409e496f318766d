/*
 * Binder interface with a single call, onSubmitResult, that delivers an int and a string to a
 * receiver. Proxy sends it as code 1, and Stub's onTransact decodes it and calls the
 * implementation. Both ends must write and read the int before the string.
 */
package com.dalrevex.android.vsp.server.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISubmitScripterCallback extends IInterface {
    public static abstract class Stub extends Binder implements ISubmitScripterCallback {

        private static final class Proxy implements ISubmitScripterCallback {

            public final IBinder asBinder() {
                return remote;
            }

            public final void onSubmitResult(int i, String s)
                throws RemoteException {
                // The request and reply parcels come from the pool and are recycled in the finally
                // block, even if transact throws.
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dalrevex.android.vsp.server.callback.ISubmitScripterCallback");
                    parcel.writeInt(i);
                    parcel.writeString(s);
                    // Flags 0 makes the sender wait for the receiver to finish onSubmitResult.
                    remote.transact(1, parcel, parcel1, 0);
                    // Rethrows any exception that the receiver wrote in place of the no-exception
                    // marker.
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            private IBinder remote;

            Proxy(IBinder ibinder)
            {
                remote = ibinder;
            }
        }


        /**
         * Null in gives null out. A binder in the same process yields the Stub itself, and any
         * other binder gets a Proxy.
         */
        public static ISubmitScripterCallback asInterface(IBinder ibinder) {
            if (ibinder == null) {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface("com.dalrevex.android.vsp.server.callback.ISubmitScripterCallback");
            if (iinterface != null && iinterface instanceof ISubmitScripterCallback) {
                return (ISubmitScripterCallback) iinterface;
            } else {
                return new Proxy(ibinder);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException {
            switch (i) {
            default:
                return super.onTransact(i, parcel, parcel1, j);

            // Answers with this interface's descriptor.
            case IBinder.INTERFACE_TRANSACTION:
                parcel1.writeString("com.dalrevex.android.vsp.server.callback.ISubmitScripterCallback");
                return true;

            case 1:
                parcel.enforceInterface("com.dalrevex.android.vsp.server.callback.ISubmitScripterCallback");
                // Code 1 is the only code this interface defines, so breaking here leads straight
                // to the decoding below. Every other code returns inside the switch.
                break;
            }
            // The int is read first and then the string, matching the write order in
            // Proxy.onSubmitResult.
            int k = parcel.readInt();
            String s = parcel.readString();
            onSubmitResult(k, s);
            parcel1.writeNoException();
            return true;
        }

        public Stub()
        {
            // Registers the descriptor so that queryLocalInterface returns this object to callers
            // in the same process.
            attachInterface(this, "com.dalrevex.android.vsp.server.callback.ISubmitScripterCallback");
        }
    }


    public abstract void onSubmitResult(int i, String s)
        throws RemoteException;
}
