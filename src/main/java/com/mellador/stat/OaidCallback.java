/*
 * Receives one id lookup's outcome: the id, or its failure.
 */
package com.mellador.stat;

interface OaidCallback {

    void onOaid(String id);

    void onError(IdException e);
}
