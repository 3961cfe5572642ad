/*
 * Binding is asynchronous: the resolver runs in onServiceConnected, the service is unbound right
 * after, and then one of onOaid or onError is called. A bind that is refused or throws reports
 * onError at once and never reaches the resolver.
 */
package com.mellador.stat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Binds a service, resolves an id from its binder once connected, unbinds, and reports the id or
 * the failure through the callback.
 */
class ServiceBinder {

    interface BinderResolver {
        String resolve(IBinder binder) throws IdException, RemoteException;
    }

    static void bindAndResolve(final Context context, Intent intent, final OaidCallback callback, final BinderResolver resolver) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                String id = null;
                IdException error = null;
                try {
                    // Any other exception, RemoteException included, is wrapped in an IdException
                    // so the callback sees one error type; a null id still goes to onOaid.
                    id = resolver.resolve(service);
                } catch (IdException e) {
                    error = e;
                } catch (Exception e) {
                    error = new IdException(String.valueOf(e));
                }
                // Unbinding comes before the callback, so the connection is released even if the
                // callback throws.
                context.unbindService(this);
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onOaid(id);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                callback.onError(new IdException("Service not bound: " + intent));
            }
        } catch (Exception e) {
            callback.onError(new IdException(String.valueOf(e)));
        }
    }
}
