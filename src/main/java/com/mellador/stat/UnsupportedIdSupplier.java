/*
 * Fallback OaidProvider that reports no support and fails each non-null callback at once with an
 * IdException.
 */
package com.mellador.stat;

class UnsupportedIdSupplier implements OaidProvider {

    @Override
    public void requestOaid(OaidCallback callback) {
        if (callback == null) {
            return;
        }

        callback.onError(new IdException("Unsupported"));
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
