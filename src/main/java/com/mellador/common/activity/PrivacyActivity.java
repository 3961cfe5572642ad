package com.mellador.common.activity;

import android.app.Activity;
import android.os.Bundle;

import com.mellador.common.WonderSdkCore;
import com.mellador.stat.GameLauncher;

/**
 * The privacy page WonderSdkCore opens over the game entry when consent is missing: the splash's
 * page, whose accept goes on with the stat init and whose confirmed cancel ends the game.
 */
public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashActivity.showPrivacyPage(this, getIntent().getStringExtra("PRIVACY_LINK_KEY"),
                getIntent().getStringExtra("TERMS_LINK_KEY"), new Runnable() {
                    @Override
                    public void run() {
                        WonderSdkCore.getInstance().initStatSdk();
                        finish();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (GameLauncher.getCachedActivity() != null) {
                            GameLauncher.getCachedActivity().finish();
                        }
                        finish();
                    }
                });
    }

    /**
     * Back is swallowed, as on the splash, so the user has to pick a button.
     */
    @Override
    public void onBackPressed() {
    }
}
