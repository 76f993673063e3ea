/*
 * Declares a Binder interface for driving a hub from another process. One query returns a status
 * string, and seven commands each take int arguments plus an IRemoteServiceCallback and return a
 * boolean. A client gets a Proxy from Stub.asInterface, which writes the interface token, the ints
 * in parameter order and the callback's binder, transacts a fixed code, and reads an exception
 * marker and the result. The service subclasses Stub, whose onTransact reads the same fields in
 * the same order, rebuilds the callback with IRemoteServiceCallback.Stub.asInterface and writes
 * the result as an int. Default answers every call with null or false.
 */
package com.daldarel.ngh.keystone.Com;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NGHApiAIDLInterface extends IInterface {
    String DESCRIPTOR = "com.daldarel.ngh.keystone.Com.NGHApiAIDLInterface";

    /**
     * The only call without a callback and the only one returning a string; the service may return
     * null, as Default does.
     */
    String getHubStatusAIDL() throws RemoteException;

    boolean resetHubAIDL(IRemoteServiceCallback callback) throws RemoteException;

    /**
     * Sent as code 7, with the three ints in this order followed by the callback.
     */
    boolean setBattAlertLevelAIDL(int first, int second, int third, IRemoteServiceCallback callback) throws RemoteException;

    boolean setEUDPowerVBattAIDL(int value, IRemoteServiceCallback callback) throws RemoteException;

    boolean setEUDPowerVBusAIDL(int value, IRemoteServiceCallback callback) throws RemoteException;

    boolean setPanVBattAIDL(int first, int second, IRemoteServiceCallback callback) throws RemoteException;

    boolean setPanVBusAIDL(int first, int second, IRemoteServiceCallback callback) throws RemoteException;

    boolean setPrimarySourceAIDL(int value, IRemoteServiceCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements NGHApiAIDLInterface {
        /**
         * Codes follow the Proxy's method order rather than the declaration order here, so
         * resetHub is 8 and setBattAlertLevel is 7. The Proxy methods and onTransact cases use the
         * literals, so a change here must be made in all three places.
         */
        static final int TRANSACTION_getHubStatusAIDL = 1;
        static final int TRANSACTION_resetHubAIDL = 8;
        static final int TRANSACTION_setBattAlertLevelAIDL = 7;
        static final int TRANSACTION_setEUDPowerVBattAIDL = 2;
        static final int TRANSACTION_setEUDPowerVBusAIDL = 3;
        static final int TRANSACTION_setPanVBattAIDL = 4;
        static final int TRANSACTION_setPanVBusAIDL = 5;
        static final int TRANSACTION_setPrimarySourceAIDL = 6;

        private static class Proxy implements NGHApiAIDLInterface {
            /**
             * Binder of the remote Stub; every call is forwarded through transact on it.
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

            public String getHubStatusAIDL() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flags 0 make the call two-way: the caller blocks until the service's
                    // onTransact returns, and readException rethrows any exception the service
                    // reported.
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    // Read after the exception marker, in the order onTransact wrote them for code
                    // 1.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setEUDPowerVBattAIDL(int value, IRemoteServiceCallback callback) throws RemoteException {
                // Stays false unless the reply int is non-zero; onTransact writes 1 for true and 0
                // for false.
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(value);
                    // A null callback is written as a null binder, which the Stub's asInterface
                    // turns back into null before calling the service.
                    data.writeStrongInterface(callback);
                    // Code 2 must match case 2 in onTransact and TRANSACTION_setEUDPowerVBattAIDL.
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setEUDPowerVBusAIDL(int value, IRemoteServiceCallback callback) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Same layout as setEUDPowerVBattAIDL, one int then the callback, told apart
                    // only by code 3.
                    data.writeInt(value);
                    data.writeStrongInterface(callback);
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setPanVBattAIDL(int first, int second, IRemoteServiceCallback callback) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The two ints must be written in parameter order, because onTransact reads
                    // them back in that order.
                    data.writeInt(first);
                    data.writeInt(second);
                    data.writeStrongInterface(callback);
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setPanVBusAIDL(int first, int second, IRemoteServiceCallback callback) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(first);
                    data.writeInt(second);
                    data.writeStrongInterface(callback);
                    // Code 5 must match case 5 in onTransact and TRANSACTION_setPanVBusAIDL; the
                    // layout is the same as code 4.
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setPrimarySourceAIDL(int value, IRemoteServiceCallback callback) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // One int then the callback, sent as code 6.
                    data.writeInt(value);
                    data.writeStrongInterface(callback);
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setBattAlertLevelAIDL(int first, int second, int third, IRemoteServiceCallback callback) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(first);
                    data.writeInt(second);
                    data.writeInt(third);
                    // The callback goes after all three ints; onTransact reads the ints first and
                    // the binder last.
                    data.writeStrongInterface(callback);
                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean resetHubAIDL(IRemoteServiceCallback callback) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // resetHub carries only the callback and no int arguments.
                    data.writeStrongInterface(callback);
                    this.mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it and asInterface skips the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static NGHApiAIDLInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process the Stub itself is returned and calls are direct; otherwise a
            // Proxy sends each call over Binder.
            return (localInterface == null || !(localInterface instanceof NGHApiAIDLInterface)) ? new Proxy(binder) : (NGHApiAIDLInterface) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user codes 1 through 0xFFFFFF carry the interface token that the Proxy writes,
            // so only they are checked against DESCRIPTOR.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION: answer with the interface descriptor
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Only case 8 uses this; it ends equal to the value resetHubAIDL returned.
            boolean result = false;
            switch (code) {
                case 1:
                    String hubStatusAIDL = getHubStatusAIDL();
                    // The no-exception marker must come before the result, since the Proxy calls
                    // readException before reading the string.
                    reply.writeNoException();
                    reply.writeString(hubStatusAIDL);
                    return true;
                case 2:
                    // The int is read before the binder, matching the order in which the Proxy
                    // wrote them.
                    boolean eudPowerVBattAIDL = setEUDPowerVBattAIDL(data.readInt(), IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // Booleans go back as 1 or 0, which the Proxy turns back into true when
                    // non-zero.
                    reply.writeInt(eudPowerVBattAIDL ? 1 : 0);
                    return true;
                case 3:
                    boolean eudPowerVBusAIDL = setEUDPowerVBusAIDL(data.readInt(), IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(eudPowerVBusAIDL ? 1 : 0);
                    return true;
                case 4:
                    // Java evaluates arguments left to right, so the first readInt becomes first
                    // and the second becomes second, as the Proxy wrote them.
                    boolean panVBattAIDL = setPanVBattAIDL(data.readInt(), data.readInt(), IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(panVBattAIDL ? 1 : 0);
                    return true;
                case 5:
                    boolean panVBusAIDL = setPanVBusAIDL(data.readInt(), data.readInt(), IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(panVBusAIDL ? 1 : 0);
                    return true;
                case 6:
                    boolean primarySourceAIDL = setPrimarySourceAIDL(data.readInt(), IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(primarySourceAIDL ? 1 : 0);
                    return true;
                case 7:
                    // Three ints are read left to right into first, second and third, and the
                    // callback binder is read last.
                    boolean battAlertLevelAIDL = setBattAlertLevelAIDL(data.readInt(), data.readInt(), data.readInt(), IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(battAlertLevelAIDL ? 1 : 0);
                    return true;
                case 8:
                    // The Parcel holds only the callback binder for code 8.
                    boolean resetHubAIDL = resetHubAIDL(IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    if (resetHubAIDL) {
                        result = true;
                    }
                    reply.writeInt(result ? 1 : 0);
                    return true;
                default:
                    // Codes outside 1 to 8 are passed to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Implementation that does nothing: the query returns null, every command returns false, and
     * asBinder returns null, so it offers no Binder to another process.
     */
    public static class Default implements NGHApiAIDLInterface {
        public IBinder asBinder() {
            return null;
        }

        public String getHubStatusAIDL() throws RemoteException {
            return null;
        }

        public boolean resetHubAIDL(IRemoteServiceCallback callback) throws RemoteException {
            return false;
        }

        public boolean setBattAlertLevelAIDL(int first, int second, int third, IRemoteServiceCallback callback) throws RemoteException {
            return false;
        }

        public boolean setEUDPowerVBattAIDL(int value, IRemoteServiceCallback callback) throws RemoteException {
            return false;
        }

        public boolean setEUDPowerVBusAIDL(int value, IRemoteServiceCallback callback) throws RemoteException {
            return false;
        }

        public boolean setPanVBattAIDL(int first, int second, IRemoteServiceCallback callback) throws RemoteException {
            return false;
        }

        public boolean setPanVBusAIDL(int first, int second, IRemoteServiceCallback callback) throws RemoteException {
            return false;
        }

        public boolean setPrimarySourceAIDL(int value, IRemoteServiceCallback callback) throws RemoteException {
            return false;
        }
    }
}
