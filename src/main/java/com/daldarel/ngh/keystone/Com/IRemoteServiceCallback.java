/*
 * Defines a one-method Binder callback that hands the receiver a boolean and a byte array, and
 * copies any changes to the array back into the caller's array. Stub.asInterface turns an IBinder
 * into either the local implementation or a Proxy. The Proxy writes the arguments into a Parcel
 * and transacts code 1. Stub.onTransact reads them in the same order, calls valueChanged and
 * writes the array back. Default is an implementation that does nothing.
 */
package com.daldarel.ngh.keystone.Com;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteServiceCallback extends IInterface {
    String DESCRIPTOR = "com.daldarel.ngh.keystone.Com.IRemoteServiceCallback";

    void valueChanged(boolean flag, byte[] payload) throws RemoteException;

    public static abstract class Stub extends Binder implements IRemoteServiceCallback {
        /**
         * Proxy.valueChanged and onTransact both use the literal 1 rather than this constant, so
         * all three must stay equal.
         */
        static final int TRANSACTION_valueChanged = 1;

        private static class Proxy implements IRemoteServiceCallback {
            /**
             * Binder of the remote Stub; every call goes through transact on it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void valueChanged(boolean flag, byte[] payload) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The boolean travels as an int, 1 or 0; onTransact treats any non-zero int as
                    // true.
                    int flagValue = 1;
                    if (!flag) {
                        flagValue = 0;
                    }
                    data.writeInt(flagValue);
                    data.writeByteArray(payload);
                    // Flags 0 make this a two-way call, so it blocks until the remote onTransact
                    // has returned and written the reply.
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    // Copies the bytes the Stub wrote back into the caller's own array, so payload
                    // is in-out; the returned array must have the same length as payload.
                    reply.readByteArray(payload);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process, queryLocalInterface yields the Stub itself and calls stay
            // direct; otherwise a Proxy forwards each call over Binder.
            return (localInterface == null || !(localInterface instanceof IRemoteServiceCallback)) ? new Proxy(binder) : (IRemoteServiceCallback) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes, 1 through 0xFFFFFF, carry the interface token, so only
            // they are checked against DESCRIPTOR.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION: answer with the interface descriptor
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                boolean flag = data.readInt() != 0;
                byte[] payload = data.createByteArray();
                valueChanged(flag, payload);
                reply.writeNoException();
                // Written after valueChanged returns, so changes the implementation made to
                // payload reach the Proxy's readByteArray.
                reply.writeByteArray(payload);
                return true;
            }
        }
    }

    public static class Default implements IRemoteServiceCallback {
        public IBinder asBinder() {
            return null;
        }

        public void valueChanged(boolean flag, byte[] payload) throws RemoteException {
        }
    }
}
