/*
 * Checks that the application object itself starts the SDK. Robolectric creates the application
 * before the test body runs, so the pre-init line is already logged. Creating GameActivity caches
 * it in GameLauncher, and initStatSdk adds the full init and lets events through. The assertions
 * compare the exact messages logged under the UMConfigure and MobclickAgent tags, in order.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.example.game.GameActivity;
import com.mellador.stat.GameLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The app start (BaseApplication) and Umeng: pre-init at start, full init and events after consent.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Collects only the message texts for one tag, in logged order, so a whole sequence compares
     * as a single string.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void appStartPreInitsUmengAndWatchesTheGameEntry() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, GameLauncher.getAppContext());
        // The key and channel come from UnionConfig.json; without consent only the pre-init runs.
        assertEquals("[preInit key=example-umeng-key channel=example]", logs("UMConfigure").toString());

        // create() alone is enough for the activity to be cached.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).create().get();
        assertSame(game, GameLauncher.getCachedActivity());

        WonderSdkCore.getInstance().initStatSdk();
        assertEquals("[preInit key=example-umeng-key channel=example, init key=example-umeng-key channel=example deviceType=1]",
                logs("UMConfigure").toString());
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("tab", "x");
        CommonSdk.getInstance().umengEvent("ev", params);
        // After init, page collection and the init event are logged before the custom event and
        // its parameters.
        assertEquals("[page collection AUTO, event umeng_init null, event ev {tab=x}]", logs("MobclickAgent").toString());
    }
}
