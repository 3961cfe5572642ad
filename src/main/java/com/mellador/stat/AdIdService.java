/*
 * Talks to the advertising-id service over a raw binder: asInterface wraps a bound IBinder in a
 * proxy whose methods write the interface token and any argument into a parcel, make a blocking
 * transaction, and read one reply value.
 */
package com.mellador.stat;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Play services advertising-id service (IAdvertisingIdService) as its binder speaks it.
 */
interface AdIdService {

    String getId() throws RemoteException;

    boolean isLimitAdTrackingEnabled(boolean defaultValue) throws RemoteException;

    class AdIdServiceStub {
        static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
        /**
         * Transaction codes go by position: getId is the first call code, the ad-tracking query
         * the next.
         */
        static final int TRANSACTION_getId = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isLimitAdTrackingEnabled = IBinder.FIRST_CALL_TRANSACTION + 1;

        static AdIdService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            return new AdIdService() {
                @Override
                public String getId() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        binder.transact(TRANSACTION_getId, data, reply, 0);
                        // Throws when the service answered with an exception, so a value is only
                        // read from a clean reply.
                        reply.readException();
                        return reply.readString();
                    } finally {
                        // Both pooled parcels go back to the pool whether the transaction returned
                        // or threw.
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean isLimitAdTrackingEnabled(boolean defaultValue) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // The boolean travels as the int 1 or 0; the reply's int reads as true
                        // when non-zero.
                        data.writeInt(defaultValue ? 1 : 0);
                        binder.transact(TRANSACTION_isLimitAdTrackingEnabled, data, reply, 0);
                        reply.readException();
                        return reply.readInt() != 0;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            };
        }
    }
}
