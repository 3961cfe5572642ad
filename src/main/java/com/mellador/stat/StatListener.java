package com.mellador.stat;

/**
 * Tells the stat sender when it may start sending and when it must stop.
 */
public interface StatListener {

    void onStart();

    void onStop();
}
