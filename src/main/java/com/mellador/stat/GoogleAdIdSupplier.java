/*
 * Supplies the Google advertising id as an OaidProvider. It binds to the Play services
 * advertising-id service and reads the id over the binder. isSupported only checks that the Play
 * Store package is installed. requestOaid passes the intent, the callback and a resolver to
 * ServiceBinder.bindAndResolve.
 */
package com.mellador.stat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;

class GoogleAdIdSupplier implements OaidProvider {
    private final Context context;

    public GoogleAdIdSupplier(Context context) {
        this.context = context;
    }

    @Override
    public boolean isSupported() {

        if (context == null) {
            return false;
        }

        try {
            // getPackageInfo throws NameNotFoundException when the package is missing; that lands
            // in the catch and the method gives false.
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return pi != null;
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
        return false;
    }

    @Override
    public void requestOaid(OaidCallback callback) {
        if (context == null || callback == null) {
            return;
        }

        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");

        ServiceBinder.bindAndResolve(context, intent, callback, new ServiceBinder.BinderResolver() {
            @Override
            public String resolve(IBinder binder) throws IdException, RemoteException {
                AdIdService service = AdIdService.AdIdServiceStub.asInterface(binder);
                // The limit-ad-tracking setting is only logged; the id is still read and returned.
                if (service.isLimitAdTrackingEnabled(true)) {
                    ErrorReporter.logMessage("User has disabled advertising identifier");
                }
                return service.getId();
            }
        });
    }
}
