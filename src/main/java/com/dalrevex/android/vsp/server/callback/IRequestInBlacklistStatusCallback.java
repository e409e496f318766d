/*
 * Binder interface that a receiver implements to get a result back: onSuccess with two ints (code
 * 1) or onFail with an int and a message (code 2). Stub receives and dispatches these calls, and
 * Proxy sends them. Both ends must use the same codes and the same argument order.
 */
package com.dalrevex.android.vsp.server.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRequestInBlacklistStatusCallback extends IInterface {
    public static abstract class Stub extends Binder implements IRequestInBlacklistStatusCallback {

        private static final class Proxy implements IRequestInBlacklistStatusCallback {

            public final IBinder asBinder() {
                return remote;
            }

            /**
             * The int is written before the string, and Stub's code 2 reads them back in that same
             * order.
             */
            public final void onFail(int i, String s)
                throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dalrevex.android.vsp.server.callback.IRequestInBlacklistStatusCallback");
                    parcel.writeInt(i);
                    parcel.writeString(s);
                    // Flags 0 makes this a blocking call, so the sender waits until the receiver's
                    // onFail returns.
                    remote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Both ints travel in argument order: i is written first and read into k, and j second
             * into l.
             */
            public final void onSuccess(int i, int j)
                throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dalrevex.android.vsp.server.callback.IRequestInBlacklistStatusCallback");
                    parcel.writeInt(i);
                    parcel.writeInt(j);
                    remote.transact(1, parcel, parcel1, 0);
                    // Rethrows here any exception that the receiver wrote into the reply.
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            /**
             * The receiver's binder; it is set once in the constructor.
             */
            private IBinder remote;

            Proxy(IBinder ibinder)
            {
                remote = ibinder;
            }
        }


        /**
         * A null binder gives null, and a binder attached in this process gives the Stub itself.
         * Any other binder gets a Proxy.
         */
        public static IRequestInBlacklistStatusCallback asInterface(IBinder ibinder) {
            if (ibinder == null) {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface("com.dalrevex.android.vsp.server.callback.IRequestInBlacklistStatusCallback");
            if (iinterface != null && iinterface instanceof IRequestInBlacklistStatusCallback) {
                return (IRequestInBlacklistStatusCallback) iinterface;
            } else {
                return new Proxy(ibinder);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException {
            // i is the transaction code, parcel the incoming request and parcel1 the reply to
            // fill.
            switch (i) {
            default:
                return super.onTransact(i, parcel, parcel1, j);

            // Answers with this interface's descriptor.
            case IBinder.INTERFACE_TRANSACTION:
                parcel1.writeString("com.dalrevex.android.vsp.server.callback.IRequestInBlacklistStatusCallback");
                return true;

            case 1:
                parcel.enforceInterface("com.dalrevex.android.vsp.server.callback.IRequestInBlacklistStatusCallback");
                int k = parcel.readInt();
                int l = parcel.readInt();
                onSuccess(k, l);
                parcel1.writeNoException();
                return true;

            case 2:
                parcel.enforceInterface("com.dalrevex.android.vsp.server.callback.IRequestInBlacklistStatusCallback");
                // The break is reached only for code 2, because all other cases return inside the
                // switch. So the lines after it decode onFail.
                break;
            }
            // These reads mirror Proxy.onFail: the int first, then the string.
            int i1 = parcel.readInt();
            String s = parcel.readString();
            onFail(i1, s);
            parcel1.writeNoException();
            return true;
        }

        public Stub()
        {
            // Registers the descriptor so that asInterface finds this Stub without going through a
            // Proxy.
            attachInterface(this, "com.dalrevex.android.vsp.server.callback.IRequestInBlacklistStatusCallback");
        }
    }


    public abstract void onFail(int i, String s)
        throws RemoteException;

    public abstract void onSuccess(int i, int j)
        throws RemoteException;
}
