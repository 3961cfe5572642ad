/*
 * A checked failure that id lookups pass to OaidCallback.onError.
 */
package com.mellador.stat;

class IdException extends Exception {

    IdException(String message) {
        super(message);
    }
}
