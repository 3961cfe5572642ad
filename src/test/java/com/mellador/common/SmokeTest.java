package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.mellador.stat.GameLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseApplication);
        
        Bundle md = app.getPackageManager().getApplicationInfo(app.getPackageName(), 128).metaData;
        System.out.println("META " + md + " pkg " + app.getPackageName() + " " + GameLauncher.getGameEntryClass(app) + " " + app.getResources().getResourceName(R.layout.dlg_privacy));
    }
}
