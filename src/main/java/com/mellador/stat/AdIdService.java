package com.mellador.stat;

import android.os.IBinder;
import android.os.RemoteException;

interface AdIdService {

    String getId() throws RemoteException;

    boolean isLimitAdTrackingEnabled(boolean defaultValue) throws RemoteException;

    class AdIdServiceStub {
        static AdIdService asInterface(IBinder binder) {
            throw new UnsupportedOperationException("issue #4: AdIdService");
        }
    }
}
