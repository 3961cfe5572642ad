package com.mellador.common;

import android.app.Application;

import com.mellador.stat.GameLauncher;

/**
 * The application class a game names in its manifest: it keeps the app context and watches the
 * game entry activity through its UmengLifecycleHelper.
 */
public class BaseApplication extends Application {

    UmengLifecycleHelper sdkInitializer;

    @Override
    public void onCreate() {
        super.onCreate();
        GameLauncher.setAppContext(this);
        sdkInitializer = new UmengLifecycleHelper(this);
        registerActivityLifecycleCallbacks(sdkInitializer);
    }
}
