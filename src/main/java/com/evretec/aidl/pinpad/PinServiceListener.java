/*
 * Defines a Binder interface through which a service can be asked whether it is available, check a
 * byte array in a given mode and format, fetch data, and run an operation that returns a string.
 * Stub decodes each incoming transaction in onTransact, calls the abstract method and writes the
 * result after writeNoException. Proxy writes the token and arguments, calls transact
 * synchronously and reads the result back in the same order. Both sides share DESCRIPTOR and the
 * four transaction codes, which must match on each end.
 */
package com.evretec.aidl.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PinServiceListener extends IInterface {
    boolean isAvailable() throws RemoteException;
    boolean checkData(byte[] data, int mode, byte format) throws RemoteException;
    byte[] fetchData() throws RemoteException;
    String execute(int oper, int arg1, int arg2, byte[] data, String display) throws RemoteException;

    abstract class Stub extends Binder implements PinServiceListener{
        private static final String DESCRIPTOR = "com.evretec.aidl.pinpadservice.PinServiceListener";

        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION; changing one on only one
         * side would route calls to the wrong method.
         */
        static final int TRANSACTION_isAvailable = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_checkData = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_fetchData = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_execute = FIRST_CALL_TRANSACTION + 3;

        /** Construct the stub at attach it to the interface.*/
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a PinServiceListener interface,
         * generating a proxy if needed.
         */
        public static PinServiceListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Same-process callers get the stub itself; other binders are wrapped in a Proxy that
            // marshals each call.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof PinServiceListener))) {
                return ((PinServiceListener) iin);
            }
            return new PinServiceListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isAvailable:
                    data.enforceInterface(DESCRIPTOR);
                    // The result is sent as an int, 1 or 0, after the no-exception marker; Proxy
                    // reads the marker first, then treats any non-zero int as true.
                    boolean result = this.isAvailable();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_checkData:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] pinBlock = data.createByteArray();
                    int mode = data.readInt();
                    // format travels as a single byte, matching Proxy's writeByte, after the array
                    // and the mode int.
                    byte format = data.readByte();
                    // result was declared in the isAvailable case; all cases share one switch
                    // scope, so it is reassigned rather than redeclared.
                    result = this.checkData(pinBlock, mode, format);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_fetchData:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] fetched = this.fetchData();
                    reply.writeNoException();
                    // A null array from fetchData is written as a null marker, and Proxy's
                    // createByteArray then returns null.
                    reply.writeByteArray(fetched);
                    return true;
                case TRANSACTION_execute:
                    data.enforceInterface(DESCRIPTOR);
                    // mode is reused the same way, and the five reads follow Proxy.execute's write
                    // order: three ints, the array, then the string.
                    mode = data.readInt();
                    int forTimeout = data.readInt();
                    int keyStart = data.readInt();
                    byte[] input = data.createByteArray();
                    String message = data.readString();
                    String key = this.execute(mode, forTimeout, keyStart, input, message);
                    reply.writeNoException();
                    // A null string likewise survives the round trip, since writeString and
                    // readString both handle null.
                    reply.writeString(key);
                    return true;
            }
            // Codes not listed here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements PinServiceListener{

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isAvailable() throws RemoteException {
                // Each proxy call borrows two pooled parcels and recycles them in finally, even if
                // the transaction fails.
                Parcel d = Parcel.obtain();
                Parcel r = Parcel.obtain();
                try {
                    d.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_isAvailable, d, r, 0);
                    r.readException();
                    // readException must come before reading the result, because the stub writes
                    // the exception marker first.
                    return 0 != r.readInt();
                } finally {
                    r.recycle();
                    d.recycle();
                }
            }

            @Override
            public boolean checkData(byte[] pinBlock, int mode, byte format) throws RemoteException {
                Parcel d = Parcel.obtain();
                Parcel r = Parcel.obtain();
                try {
                    d.writeInterfaceToken(DESCRIPTOR);
                    d.writeByteArray(pinBlock);
                    d.writeInt(mode);
                    d.writeByte(format);
                    // Flags 0 makes the call two-way: transact waits until the stub has written
                    // its reply.
                    remote.transact(TRANSACTION_checkData, d, r, 0);
                    r.readException();
                    return 0 != r.readInt();
                } finally {
                    r.recycle();
                    d.recycle();
                }
            }

            @Override
            public byte[] fetchData() throws RemoteException {
                Parcel d = Parcel.obtain();
                Parcel r = Parcel.obtain();
                try {
                    d.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_fetchData, d, r, 0);
                    r.readException();
                    return r.createByteArray();
                } finally {
                    r.recycle();
                    d.recycle();
                }
            }

            @Override
            public String execute(int mode, int forTimeout, int keyStart, byte[] input, String message) throws RemoteException {
                Parcel d = Parcel.obtain();
                Parcel r = Parcel.obtain();
                try {
                    d.writeInterfaceToken(DESCRIPTOR);
                    d.writeInt(mode);
                    d.writeInt(forTimeout);
                    d.writeInt(keyStart);
                    d.writeByteArray(input);
                    d.writeString(message);
                    remote.transact(Stub.TRANSACTION_execute, d, r, 0);
                    r.readException();
                    return r.readString();
                } finally {
                    r.recycle();
                    d.recycle();
                }
            }
        }
    }
}
