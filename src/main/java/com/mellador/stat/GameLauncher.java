/*
 * Finds the host game's Activity by reading static fields of engine classes through reflection,
 * and records which engine's lookup succeeded in engineType. When no CommonSdkCallback is
 * registered, invokeCallback uses that engine type to forward callbacks into the game's script
 * layer: as a Unity message, as evaluated Cocos script, or as a Laya RunJS call. getActivity
 * caches the first non-null result in the shared static activity field; setActivity and
 * clearActivity overwrite it. The file also picks the game's entry activity class name, in order:
 * manifest meta-data, engine presence, then the package's launcher activity. It also reports the
 * current process name and reads a stream into a string.
 */
package com.mellador.stat;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.mellador.common.CommonSdk;
import com.mellador.common.callback.CommonSdkCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class GameLauncher {

    public enum EngineType{
        Unity,
        CocosCreator,
        Laya
    }

    /**
     * Set by whichever find* call last got past Class.forName and the field lookup, even when the
     * field held null. It stays null until one succeeds, and invokeCallback then forwards nothing.
     */
    private static EngineType engineType;

    public static Activity activity;

    private static Context appContext;

    /**
     * Returns the cached activity if one is set. Otherwise it tries Unity, then Cocos, then Laya,
     * and stops at the first non-null result. While every lookup returns null, each call repeats
     * all three.
     */
    public static Activity getActivity()
    {
        if (activity == null)
        {
            activity = findUnityActivity();
        }

        if (activity == null)
        {
            activity = findCocosActivity();
        }

        if (activity == null){
            activity = findLayaActivity();
        }

        return activity;
    }

    /**
     * Performs no lookup, so this is null until getActivity or setActivity has stored an activity.
     */
    public static Activity getCachedActivity()
    {
        return activity;
    }

    private static Activity findCocosActivity(){
        Activity activity = null;
        try {
            // 拿到该类的Class对象
            Class<?> cls = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            // 获取对应的字段
            Field field = cls.getDeclaredField("sContext");
            field.setAccessible(true);// 设置允许访问
            // 获取字段值
            activity = (Activity)field.get(cls);
            engineType = EngineType.CocosCreator;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Throwable throwable){
        }
        return activity;
    }

    public static Context getAppContext() {
        return appContext;
    }

    private static Activity findUnityActivity(){
        Activity activity = null;
        try {
            // 拿到该类的Class对象
            Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
            // 获取对应的字段
            Field field = cls.getDeclaredField("currentActivity");
            // 获取字段值
            activity = (Activity)field.get(cls);
            engineType = EngineType.Unity;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Throwable throwable){
        }
        return activity;
    }

    private static Activity findLayaActivity(){
        Activity activity = null;
        try {
            Class<?> cls = Class.forName("demo.JSBridge");
            // 获取对应的字段
            Field field = cls.getDeclaredField("mMainActivity");
            field.setAccessible(true);// 设置允许访问
            // 获取字段值
            activity = (Activity)field.get(cls);
            engineType = EngineType.Laya;
        }catch (ClassNotFoundException e){
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Throwable throwable){
        }
        return activity;
    }

    /**
     * The next getActivity call repeats the reflective lookups; engineType is left as it was.
     */
    public static void clearActivity(){
        activity = null;
    }

    /**
     * Compares each running process's pid with this process's pid and keeps the name of the last
     * match. The result is "" when nothing matches or when any Exception is thrown, including one
     * from a null process list.
     */
    public static String getProcessName(Context context) {
        String process = "";
        try {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    process = appProcess.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return process;
    }

    private static boolean sendUnityMessage(String gameObject, String methodName, String parameter)
    {
        // This check only gates the send. A found activity is not stored, though the lookup may
        // set engineType.
        if (activity == null){
            if (findUnityActivity() == null){
                return false;
            }
        }
        try {
            Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
            // UnitySendMessage is static, so the cls receiver is ignored. true is returned only
            // when the invocation itself threw nothing.
            Method sendMessage = cls.getMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
            sendMessage.invoke(cls, new Object[]{gameObject, methodName, parameter});
            return true;
        }catch (Throwable throwable){
        }
        return false;
    }

    public static void setAppContext(Context applicationContext) {
        appContext = applicationContext;
    }

    private static void evalCocosScript(final String script){
        if (activity == null)
        {
            if (findCocosActivity() == null){
                return;
            }
        }
        try {
            Class<?> cls = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            // 获取对应的字段
            Field field = cls.getDeclaredField("sContext");
            field.setAccessible(true);// 设置允许访问
            // 获取字段值
            Object obj = field.get(cls);

            Class<?> bridgeCls = Class.forName("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge");
            final Method evalMethod = bridgeCls.getMethod("evalString", String.class);

            // 获取对应的方法
            Method runOnGLThreadMethod = cls.getDeclaredMethod("runOnGLThread", Runnable.class);

            // 执行方法
            runOnGLThreadMethod.invoke(obj, new Runnable() {
                @Override
                public void run() {
                    try{
                        evalMethod.invoke(null, script);
                    }catch (final Exception e){
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void callLayaScript(final String objName, final String funcName, final Object... args){
        if (activity == null)
        {
            if (findLayaActivity() == null){
                return;
            }
        }

        try{
            Class<?> cls = Class.forName("layaair.game.browser.ConchJNI");
            // 获取对应的方法
            Method evalMethod = cls.getMethod("RunJS",String.class);
            // With objName "commonSdkCallback" and funcName "x", the evaluated string is
            // "commonSdkCallback.x()". The args values are not part of it.
            evalMethod.invoke(null, objName+"."+funcName+"()");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The method name is logged first. A registered callback takes priority; the engine script
     * routes are used only when none is set.
     */
    public static void invokeCallback(String methodName, Object... data) {
        UnionLog.logError("callback", methodName);
        if (CommonSdk.getInstance().getCommonSdkCallback() != null)
        {
            try{
                // getMethod is given no parameter types, so it matches only a public zero-argument
                // method with this name. Any exception from the lookup or the invocation is
                // swallowed.
                Method callbackMethod = CommonSdkCallback.class.getMethod(methodName);
                callbackMethod.invoke(CommonSdk.getInstance().getCommonSdkCallback(), data);
            }catch (Exception e){
            }
        }else{
            // 没有设置回调时，按引擎类型把回调转发到脚本层
            if (engineType == EngineType.Unity)
            {
                // Unity receives the callback as a message to the game object "commonSdkCallback",
                // with the method name and an empty parameter.
                sendUnityMessage("commonSdkCallback", methodName, "");
            }else if (engineType == EngineType.CocosCreator){
                evalCocosScript("commonSdkCallback." + methodName + "()");
            }else if (engineType == EngineType.Laya){
                callLayaScript("commonSdkCallback", methodName, data);
            }
        }
    }

    /**
     * Bypasses the reflective lookups and leaves engineType unchanged.
     */
    public static void setActivity(Activity activity) {
        GameLauncher.activity = activity;
    }

    /**
     * Returns null when the package is unknown. Otherwise it queries MAIN/LAUNCHER activities
     * limited to that package and returns the class name of the first one resolved.
     */
    private static String getLauncherActivity(String pkg, Context context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi == null) {
            return null;
        }

        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pi.packageName);

        final List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, 0);
        ResolveInfo ri = apps.iterator().next();
        if (ri != null) {
            return ri.activityInfo.name;
        }
        return null;
    }

    /**
     * Each later step runs only while entryClass is still empty or null. Meta-data "GAME_ENTRY"
     * (getString yields null when it is absent) comes first, then the Unity, Cocos and Laya class
     * probes, then the launcher activity.
     */
    public static String getGameEntryClass(Context context){
        String entryClass = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (appInfo != null && appInfo.metaData != null)
            {
                entryClass = appInfo.metaData.getString("GAME_ENTRY");
            }

        } catch (Exception e) {
            e.printStackTrace();
            entryClass = "";
        }

        if (TextUtils.isEmpty(entryClass)) {
            Class<?> unityPlayerClass = null;
            try {
                unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            } catch (ClassNotFoundException e) {
            }
            if (unityPlayerClass != null) {
                // For package "com.foo" with UnityPlayer present, "com.foo.UnityPlayerActivity" is
                // used if that class loads; otherwise "com.unity3d.player.UnityPlayerActivity" is
                // used.
                entryClass = context.getPackageName() + ".UnityPlayerActivity";
                try {
                    Class.forName(entryClass);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    entryClass = "com.unity3d.player.UnityPlayerActivity";
                }
            }
        }

        if (TextUtils.isEmpty(entryClass)) {
            // A missing GAME_ENTRY leaves null here, so it is reset to "" before the Cocos probe.
            entryClass = "";
            try {

                Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
                entryClass = "org.cocos2dx.javascript.AppActivity";
            } catch (ClassNotFoundException e) {
            }
        }

        if (TextUtils.isEmpty(entryClass)) {
            try {
                Class.forName("layaair.game.browser.ConchJNI");
                entryClass = "demo.ManiActivity";
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                entryClass = "";
            }
        }
        if (TextUtils.isEmpty(entryClass)) {
            // This last fallback can return null, so callers may receive null instead of "".
            entryClass = getLauncherActivity(context.getPackageName(), context);
        }

        return entryClass;
    }

    /**
     * Lines are joined with their line terminators dropped: input "a\nb" yields "ab". The stream
     * is left open, so the caller remains responsible for closing it.
     */
    public static String readStream(InputStream inputStream) throws Exception{
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }
}
