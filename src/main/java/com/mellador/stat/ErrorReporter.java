package com.mellador.stat;

class ErrorReporter {

    static void logException(Exception e) {
        throw new UnsupportedOperationException("issue #4: ErrorReporter");
    }

    static void logMessage(String msg) {
        throw new UnsupportedOperationException("issue #4: ErrorReporter");
    }
}
