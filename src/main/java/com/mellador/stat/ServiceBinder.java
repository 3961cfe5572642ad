package com.mellador.stat;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

class ServiceBinder {

    interface BinderResolver {
        String resolve(IBinder binder) throws IdException, RemoteException;
    }

    static void bindAndResolve(Context context, Intent intent, OaidCallback callback, BinderResolver resolver) {
        throw new UnsupportedOperationException("issue #4: ServiceBinder");
    }
}
