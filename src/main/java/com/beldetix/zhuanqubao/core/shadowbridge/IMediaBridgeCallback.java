/*
 * Defines the binder interface through which a bridge service reports one result: onSuccess with a
 * Bundle or onError with a message. Stub is the receiving end; its constructor registers it under
 * DESCRIPTOR, and onTransact checks the interface token, decodes the arguments and calls the
 * subclass's method. Proxy is the sending end; it writes the token and arguments into a Parcel,
 * transacts with the matching code and rethrows any exception the reply reports. _Parcel writes a
 * nullable Parcelable as a 0/1 marker followed by the object and reads it back the same way, so
 * both ends must keep that layout.
 */
package com.beldetix.zhuanqubao.core.shadowbridge;

/**
 * 影子进程媒体桥接结果回调接口。
 */
public interface IMediaBridgeCallback extends android.os.IInterface {

    /**
     * Written as the token by Proxy, checked by Stub.onTransact and registered by attachInterface;
     * all three must use the same string or calls fail the token check.
     */
    String DESCRIPTOR = "com.beldetix.zhuanqubao.core.shadowbridge.IMediaBridgeCallback";

    /**
     * Receiving side of the callback. A subclass implements onSuccess() and onError(), and
     * incoming transactions are decoded in onTransact.
     */
    public static abstract class Stub extends android.os.Binder implements IMediaBridgeCallback {
        /**
         * Proxy and Stub must use the same codes. Renumbering them breaks peers that were built
         * with the old values.
         */
        static final int TRANSACTION_onSuccess = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onError = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object, which is
            // what gives asInterface its in-process shortcut.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from this process returns the local object directly, so calls skip parceling.
         * Any other binder is wrapped in a Proxy. A null binder yields null.
         */
        public static IMediaBridgeCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object registered under the descriptor but not implementing this interface
            // falls through to a Proxy.
            if (((iin != null) && (iin instanceof IMediaBridgeCallback))) {
                return (IMediaBridgeCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Only call-range codes carry the interface token.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Answers the binder's interface-description query with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSuccess: {
                    // Uses _Parcel's marker, so a null Bundle sent by the Proxy arrives here as
                    // null.
                    onSuccess(_Parcel.readTypedObject(data, android.os.Bundle.CREATOR));
                    // Tells the Proxy's readException that the call returned normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    // A null message written by the Proxy reads back as null.
                    onError(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Binder's own onTransact handles its system codes and returns false for
                    // unknown ones.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IMediaBridgeCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // The wrapped binder is what gets written when this callback is passed on in
                // another call.
                return mRemote;
            }

            @Override
            public void onSuccess(android.os.Bundle response) throws android.os.RemoteException {
                // Both parcels come from the pool and go back in the finally block, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, response, 0);
                    // Flags 0 make the call two-way: it blocks until the receiver's onSuccess
                    // returns, and readException then rethrows any exception the reply reports.
                    mRemote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * 调用成功，response 为结果。
     */
    void onSuccess(android.os.Bundle response) throws android.os.RemoteException;

    /**
     * 调用失败，message 为错误信息。
     */
    void onError(String message) throws android.os.RemoteException;

    class _Parcel {
        private static <T> T readTypedObject(android.os.Parcel parcel, android.os.Parcelable.Creator<T> c) {
            // 0 means null, any other int means the object follows.
            if ((0 != parcel.readInt())) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        /**
         * parcelableFlags goes straight to writeToParcel; the Proxy always passes 0.
         */
        private static <T extends android.os.Parcelable> void writeTypedObject(android.os.Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                // readTypedObject treats any non-zero marker as "object follows", so writing 1 is
                // enough.
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
