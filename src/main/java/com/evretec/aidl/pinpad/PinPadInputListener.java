/*
 * Defines a Binder callback for PIN pad input: key events, entered data with an encrypted flag,
 * cancel and status. Stub receives calls in the local process and dispatches them by transaction
 * code in onTransact, while Proxy marshals the same calls into Parcels for a remote binder. Both
 * sides must write and read arguments in the same order and use the same descriptor string, or
 * enforceInterface rejects the call. Each proxy call is synchronous (flags 0) and rethrows any
 * exception the remote side wrote into the reply.
 */
package com.evretec.aidl.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PinPadInputListener extends IInterface {
    void onKeyEvent(int type, int data) throws RemoteException;
    void onInputData(byte[] data, boolean encrypted) throws RemoteException;
    void onCancel() throws RemoteException;
    void onStatus(int status) throws RemoteException;

    abstract class Stub extends Binder implements PinPadInputListener {
        private static final String DESCRIPTOR = "com.evretec.aidl.pinpadservice.PinPadInputListener";

        /**
         * Transaction codes are ordinal offsets from FIRST_CALL_TRANSACTION; Proxy and onTransact
         * must agree, so reordering them breaks compatibility with the other process.
         */
        static final int TRANSACTION_onKeyEvent = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onInputData = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onCancel = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onStatus = IBinder.FIRST_CALL_TRANSACTION + 3;

        /** Construct the stub at attach it to the interface.*/
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it, so in-process callers skip Parcel marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a PinPadInputListener interface,
         * generating a proxy if needed.
         */
        public static PinPadInputListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from the same process returns this stub directly; any other binder, or one
            // attached under a different descriptor, is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof PinPadInputListener))) {
                return ((PinPadInputListener) iin);
            }
            return new PinPadInputListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code){
                // INTERFACE_TRANSACTION lets a caller ask which descriptor this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onKeyEvent:
                    data.enforceInterface(DESCRIPTOR);
                    // Read order must match Proxy.onKeyEvent: type first, then the data value.
                    int keyType = data.readInt();
                    int keyValue = data.readInt();
                    this.onKeyEvent(keyType, keyValue);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onInputData:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] input = data.createByteArray();
                    // Booleans travel as ints; Proxy writes 1 for true, and any non-zero value
                    // reads back as true.
                    boolean encrypted = 0 != data.readInt();
                    this.onInputData(input, encrypted);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCancel:
                    data.enforceInterface(DESCRIPTOR);
                    this.onCancel();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onStatus:
                    data.enforceInterface(DESCRIPTOR);
                    int status = data.readInt();
                    this.onStatus(status);
                    reply.writeNoException();
                    return true;
            }
            // Unknown codes fall through to Binder, which handles its own system transactions or
            // returns false.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements PinPadInputListener {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onKeyEvent(int keyType, int keyValue) throws RemoteException {
                // Both parcels come from the Parcel pool; the finally block returns them even when
                // transact or readException throws.
                Parcel d = Parcel.obtain();
                Parcel r = Parcel.obtain();
                try {
                    d.writeInterfaceToken(DESCRIPTOR);
                    d.writeInt(keyType);
                    d.writeInt(keyValue);
                    remote.transact(TRANSACTION_onKeyEvent, d, r, 0);
                    // Rethrows, on the caller's thread, an exception the stub side wrote instead
                    // of writeNoException.
                    r.readException();
                } finally {
                    r.recycle();
                    d.recycle();
                }
            }

            @Override
            public void onInputData(byte[] data, boolean encrypted) throws RemoteException {
                Parcel d = Parcel.obtain();
                Parcel r = Parcel.obtain();
                try {
                    d.writeInterfaceToken(DESCRIPTOR);
                    // writeByteArray also accepts null, which createByteArray on the stub side
                    // reads back as null.
                    d.writeByteArray(data);
                    d.writeInt((encrypted)? 1: 0);
                    remote.transact(TRANSACTION_onInputData, d, r, 0);
                    r.readException();
                } finally {
                    r.recycle();
                    d.recycle();
                }
            }

            @Override
            public void onCancel() throws RemoteException {
                Parcel d = Parcel.obtain();
                Parcel r = Parcel.obtain();
                try {
                    d.writeInterfaceToken(DESCRIPTOR);
                    // onCancel carries no arguments, only the interface token that
                    // enforceInterface checks.
                    remote.transact(Stub.TRANSACTION_onCancel, d, r, 0);
                    r.readException();
                } finally {
                    r.recycle();
                    d.recycle();
                }
            }

            @Override
            public void onStatus(int status) throws RemoteException {
                Parcel d = Parcel.obtain();
                Parcel r = Parcel.obtain();
                try {
                    d.writeInterfaceToken(DESCRIPTOR);
                    d.writeInt(status);
                    remote.transact(Stub.TRANSACTION_onStatus, d, r, 0);
                    r.readException();
                } finally {
                    r.recycle();
                    d.recycle();
                }
            }
        }
    }
}
