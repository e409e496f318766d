/*
 * Defines a Binder IPC interface together with both of its ends. Stub is the receiving side: its
 * onTransact decodes numbered transactions and calls the abstract methods. Proxy is the calling
 * side: it packs arguments into a Parcel, sends it through transact and unpacks the reply. Both
 * ends must agree on the codes 1 to 7 and on the order in which arguments are written and read, so
 * changing one end alone breaks calls. Three methods also pass a callback binder for the other
 * side to invoke later. The other four carry one string and return a boolean or nothing.
 */
package com.dalrevex.android.vsp.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dalrevex.android.vsp.server.callback.IRequestInBlacklistStatusCallback;
import com.dalrevex.android.vsp.server.callback.IRequestInWhitelistStatusCallback;
import com.dalrevex.android.vsp.server.callback.ISubmitScripterCallback;

public interface IVspSystemService extends IInterface {
    public static abstract class Stub extends Binder implements IVspSystemService {

        /**
         * Wraps a remote IBinder, and every method repeats the same sequence: obtain parcels,
         * write, transact, read, recycle.
         */
        private static final class Proxy implements IVspSystemService {

            public final IBinder asBinder() {
                return remote;
            }

            public final boolean isCanSendNotification(String s)
                throws RemoteException {
                // parcel carries the request and parcel2 receives the reply. Both are recycled in
                // the finally block, so they go back to the pool even when transact throws.
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                boolean flag;
                try {
                    // The interface token must be written first, because Stub's enforceInterface
                    // checks it before reading any argument.
                    parcel.writeInterfaceToken("com.dalrevex.android.vsp.server.IVspSystemService");
                    parcel.writeString(s);
                    // Flags 0 makes this a blocking call that waits for the reply.
                    remote.transact(5, parcel, parcel2, 0);
                    // readException rethrows here any exception the receiving side recorded, and
                    // it has to run before the result int is read.
                    parcel2.readException();
                    // Booleans travel as ints: Stub writes 1 for true and 0 for false, and any
                    // nonzero value reads as true here.
                    flag = parcel2.readInt() != 0;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
                return flag;
            }

            public final boolean isCanShowWindow(String s)
                throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                boolean flag;
                try {
                    parcel.writeInterfaceToken("com.dalrevex.android.vsp.server.IVspSystemService");
                    parcel.writeString(s);
                    remote.transact(6, parcel, parcel2, 0);
                    parcel2.readException();
                    flag = parcel2.readInt() != 0;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
                return flag;
            }

            public final boolean isDefaultInstallSystem(String s)
                throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                boolean flag;
                try {
                    parcel.writeInterfaceToken("com.dalrevex.android.vsp.server.IVspSystemService");
                    parcel.writeString(s);
                    remote.transact(7, parcel, parcel2, 0);
                    parcel2.readException();
                    flag = parcel2.readInt() != 0;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
                return flag;
            }

            public final void onAppStart(String s)
                throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dalrevex.android.vsp.server.IVspSystemService");
                    parcel.writeString(s);
                    // There is no return value, but the reply is still checked so that a remote
                    // exception reaches the caller.
                    remote.transact(4, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public final void requestInBlacklistStatus(String s, IRequestInBlacklistStatusCallback callback)
                throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dalrevex.android.vsp.server.IVspSystemService");
                    parcel.writeString(s);
                    IBinder ibinder;
                    // A null callback is sent as a null binder, and the receiving Stub turns it
                    // back into null through the callback's asInterface.
                    if (callback != null) {
                        ibinder = callback.asBinder();
                    } else {
                        ibinder = null;
                    }
                    parcel.writeStrongBinder(ibinder);
                    remote.transact(1, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public final void requestInWhitelistStatus(String s, IRequestInWhitelistStatusCallback callback)
                throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dalrevex.android.vsp.server.IVspSystemService");
                    parcel.writeString(s);
                    IBinder ibinder;
                    if (callback != null) {
                        ibinder = callback.asBinder();
                    } else {
                        ibinder = null;
                    }
                    parcel.writeStrongBinder(ibinder);
                    remote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public final void submitScripter(String s, String s1, ISubmitScripterCallback callback)
                throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dalrevex.android.vsp.server.IVspSystemService");
                    // The two strings are written in this order and read back as s2 then s3 in
                    // onTransact case 3. Swapping the order on either side mixes them up.
                    parcel.writeString(s);
                    parcel.writeString(s1);
                    IBinder ibinder;
                    if (callback != null) {
                        ibinder = callback.asBinder();
                    } else {
                        ibinder = null;
                    }
                    parcel.writeStrongBinder(ibinder);
                    remote.transact(3, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            /**
             * The binder that all calls go through; it is set once in the constructor.
             */
            private IBinder remote;

            Proxy(IBinder ibinder)
            {
                remote = ibinder;
            }
        }


        /**
         * Returns null for a null binder. If the binder was attached in this process under this
         * descriptor, queryLocalInterface returns the Stub itself and calls skip marshalling.
         * Otherwise a Proxy is built around the binder.
         */
        public static IVspSystemService asInterface(IBinder ibinder) {
            if (ibinder == null) {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface("com.dalrevex.android.vsp.server.IVspSystemService");
            if (iinterface != null && iinterface instanceof IVspSystemService) {
                return (IVspSystemService) iinterface;
            } else {
                return new Proxy(ibinder);
            }
        }

        /**
         * A Stub is itself the Binder, so this object is what gets passed when it is handed to
         * another process.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on the receiving side for each incoming call. i is the transaction code, parcel the
         * request, parcel1 the reply and j the flags. Returning true marks the code as handled.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException {
            switch (i) {
            default:
                // Codes this interface does not define fall back to Binder's own handling.
                return super.onTransact(i, parcel, parcel1, j);

            // Replying with the descriptor lets callers check which interface this binder implements.
            case IBinder.INTERFACE_TRANSACTION:
                parcel1.writeString("com.dalrevex.android.vsp.server.IVspSystemService");
                return true;

            case 1:
                // enforceInterface reads the token written by Proxy and throws SecurityException
                // if the token names a different interface.
                parcel.enforceInterface("com.dalrevex.android.vsp.server.IVspSystemService");
                String s = parcel.readString();
                // The callback binder is wrapped by the callback's own asInterface. A null stays
                // null, a callback in this process is called directly, and a remote one is reached
                // through its Proxy.
                requestInBlacklistStatus(s, IRequestInBlacklistStatusCallback.Stub.asInterface(parcel.readStrongBinder()));
                // writeNoException writes the success marker that Proxy's readException expects.
                parcel1.writeNoException();
                return true;

            case 2:
                parcel.enforceInterface("com.dalrevex.android.vsp.server.IVspSystemService");
                String s1 = parcel.readString();
                requestInWhitelistStatus(s1, IRequestInWhitelistStatusCallback.Stub.asInterface(parcel.readStrongBinder()));
                parcel1.writeNoException();
                return true;

            case 3:
                parcel.enforceInterface("com.dalrevex.android.vsp.server.IVspSystemService");
                String s2 = parcel.readString();
                String s3 = parcel.readString();
                submitScripter(s2, s3, ISubmitScripterCallback.Stub.asInterface(parcel.readStrongBinder()));
                parcel1.writeNoException();
                return true;

            case 4:
                parcel.enforceInterface("com.dalrevex.android.vsp.server.IVspSystemService");
                String s4 = parcel.readString();
                onAppStart(s4);
                parcel1.writeNoException();
                return true;

            case 5:
                parcel.enforceInterface("com.dalrevex.android.vsp.server.IVspSystemService");
                String s5 = parcel.readString();
                boolean flag1 = isCanSendNotification(s5);
                parcel1.writeNoException();
                if (flag1) {
                    // j, the incoming flags, is reused to hold 1 or 0, because the flags are not
                    // read again after this point.
                    j = 1;
                } else {
                    j = 0;
                }
                parcel1.writeInt(j);
                return true;

            case 6:
                parcel.enforceInterface("com.dalrevex.android.vsp.server.IVspSystemService");
                String s6 = parcel.readString();
                boolean flag = isCanShowWindow(s6);
                parcel1.writeNoException();
                if (flag) {
                    j = 1;
                } else {
                    j = 0;
                }
                parcel1.writeInt(j);
                return true;

            case 7:
                parcel.enforceInterface("com.dalrevex.android.vsp.server.IVspSystemService");
                // The break is reached only for code 7, since every other case returns inside the
                // switch. So the code below runs only for isDefaultInstallSystem.
                break;
            }
            // Example: for code 7 with a true result, the reply holds the no-exception marker
            // followed by the int 1.
            String s7 = parcel.readString();
            boolean flag2 = isDefaultInstallSystem(s7);
            parcel1.writeNoException();
            if (flag2) {
                j = 1;
            } else {
                j = 0;
            }
            parcel1.writeInt(j);
            return true;
        }

        public Stub()
        {
            // attachInterface registers this object under the descriptor, so asInterface finds it
            // through queryLocalInterface when caller and Stub share a process.
            attachInterface(this, "com.dalrevex.android.vsp.server.IVspSystemService");
        }
    }


    public abstract void onAppStart(String s)
        throws RemoteException;

    /**
     * The reply carries no result, so any outcome has to go through callback, and callback may
     * arrive as null.
     */
    public abstract void requestInBlacklistStatus(String s, IRequestInBlacklistStatusCallback callback)
        throws RemoteException;

    public abstract void requestInWhitelistStatus(String s, IRequestInWhitelistStatusCallback callback)
        throws RemoteException;

    public abstract void submitScripter(String s, String s1, ISubmitScripterCallback callback)
        throws RemoteException;

    public abstract boolean isCanSendNotification(String s)
        throws RemoteException;

    public abstract boolean isCanShowWindow(String s)
        throws RemoteException;

    public abstract boolean isDefaultInstallSystem(String s)
        throws RemoteException;
}
