package com.mellador.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mellador.common.CommonSdk;
import com.mellador.common.activity.AuthDialogActivity;
import com.mellador.common.callback.CommonSdkCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class GameLauncherTest {

    @Test
    public void loadingDialogShowsOnTheCachedActivityAndItsDismissFinishesALoadingAuthActivity() {
        AuthDialogActivity act = Robolectric.buildActivity(AuthDialogActivity.class).setup().get();
        GameLauncher.setActivity(act);
        LoadingDialog.getInstance().showLoading(false);
        GameLauncher.clearActivity();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        LoadingDialog.getInstance().dismissLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing() && act.isFinishing());
    }

    @Test
    public void routesCallbacksResolvesTheGameEntryAndReadsStreams() throws Exception {
        final StringBuilder heard = new StringBuilder();
        CommonSdk.getInstance().setCommonSdkCallback((CommonSdkCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CommonSdkCallback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return heard.append(method.getName());
                    }
                }));
        GameLauncher.invokeCallback(CallbackNames.PRIVACY_ACCEPT_CALLBACK);
        CommonSdk.getInstance().setCommonSdkCallback(null);
        assertEquals("onPrivacyAccept", heard.toString());

        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.example.game.GameActivity", GameLauncher.getGameEntryClass(app));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("GAME_ENTRY");
        assertEquals("com.mellador.common.activity.SplashActivity", GameLauncher.getGameEntryClass(app));

        assertEquals("{\"a\":1}{}", GameLauncher.readStream(new ByteArrayInputStream("{\"a\":1}\n{}\n".getBytes())));
    }
}
