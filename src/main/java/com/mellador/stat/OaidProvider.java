/*
 * DeviceIdUtils checks isSupported, then requestOaid answers through the callback.
 */
package com.mellador.stat;

interface OaidProvider {

    boolean isSupported();

    void requestOaid(OaidCallback callback);
}
