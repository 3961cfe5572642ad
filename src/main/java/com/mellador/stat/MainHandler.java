/*
 * Plain Handler subclass that processes messages on the Looper it is given.
 */
package com.mellador.stat;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler {

    public MainHandler(Looper looper) {
        super(looper);
    }

}
