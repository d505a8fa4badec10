/*
 * Defines a cross-process Binder interface with one method, call, which passes a request Bundle
 * and a callback binder to the serving side. Stub is the serving side. Its asInterface returns the
 * local object when the binder lives in the same process, and otherwise wraps the binder in Proxy.
 * Proxy writes the interface token, then the Bundle behind a null marker, then the callback
 * binder. onTransact reads them back in exactly that order and dispatches to call. Default is a
 * do-nothing implementation whose asBinder returns null.
 */
package com.beldetix.zhuanqubao.core.shadowbridge;

/**
 * 影子进程媒体桥接服务接口。
 */
public interface IMediaBridgeService extends android.os.IInterface {

    /**
     * Proxy writes this token and onTransact checks it with enforceInterface, so both ends must
     * use the identical string or the serving side throws on receipt.
     */
    String DESCRIPTOR = "com.beldetix.zhuanqubao.core.shadowbridge.IMediaBridgeService";

    public static abstract class Stub extends android.os.Binder implements IMediaBridgeService {
        /**
         * This is the only transaction code, and Proxy and onTransact must agree on it.
         */
        static final int TRANSACTION_call = FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering itself lets queryLocalInterface find this object, so same-process
            // callers skip parcelling entirely.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMediaBridgeService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // This is non-null only when the binder is a Stub living in this process.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMediaBridgeService))) {
                return (IMediaBridgeService) iin;
            }
            // For a remote binder, every call is marshalled through a Proxy.
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Only user-defined codes carry the interface token; system codes such as
            // INTERFACE_TRANSACTION do not, so checking them would fail.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_call: {
                    // The read order must mirror Proxy.call: first the null flag and Bundle, then
                    // the callback binder. A null callback written by the caller arrives as a null
                    // binder, and asInterface turns that into a null callback.
                    call(_Parcel.readTypedObject(data, android.os.Bundle.CREATOR), IMediaBridgeCallback.Stub.asInterface(data.readStrongBinder()));
                    // This writes the success marker that Proxy's readException consumes.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IMediaBridgeService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void call(android.os.Bundle request, IMediaBridgeCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, request, 0);
                    _data.writeStrongInterface(callback);
                    // Flags 0 make this a blocking transaction, so the caller waits until the
                    // serving side's call returns.
                    mRemote.transact(Stub.TRANSACTION_call, _data, _reply, 0);
                    // This rethrows an exception that the serving side wrote into the reply;
                    // otherwise it just consumes the success marker.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally so they go back to the pool even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * 调用 action，结果通过 callback 回传。
     */
    void call(android.os.Bundle request, IMediaBridgeCallback callback) throws android.os.RemoteException;

    public static class Default implements IMediaBridgeService {
        @Override
        public void call(android.os.Bundle request, IMediaBridgeCallback callback) throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    class _Parcel {
        private static <T> T readTypedObject(android.os.Parcel parcel, android.os.Parcelable.Creator<T> c) {
            // An int marker precedes the object: 0 means null, and anything else means the object
            // follows. For example, a null request is written as a single 0, and reading that back
            // yields null.
            if ((0 != parcel.readInt())) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        private static <T extends android.os.Parcelable> void writeTypedObject(android.os.Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
