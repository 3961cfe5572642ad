/*
 * Wraps a window's Window.Callback as a dynamic-proxy handler that turns a back-key press into an
 * exit confirmation dialog and passes every other callback call through unchanged. Only
 * dispatchKeyEvent is examined; all other methods go straight to the wrapped callback. The
 * activity is held only weakly; it is used to build the dialog and to finish it.
 */
package com.mellador.stat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Window;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class DialogKeyInterceptor implements InvocationHandler {
    /**
     * Receives every call the handler does not consume, with the same method and arguments.
     */
    private Window.Callback originalCallback;
    private WeakReference<Activity> activityRef;

    public DialogKeyInterceptor(Activity activity, Window.Callback callback) {
        this.originalCallback = callback;
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("dispatchKeyEvent")) {
            if (args != null && args.length > 0) {
                KeyEvent event = (KeyEvent) args[0];
                // Only the back key's ACTION_DOWN is consumed; the ACTION_UP that follows is not
                // matched here and reaches the original callback.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (activityRef != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get(), android.R.style.Theme_Material_Light_Dialog_Alert);
                        builder.setMessage("即将退出游戏");

                        // The positive button's listener is empty, so pressing it only dismisses
                        // the dialog and the activity keeps running.
                        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activityRef.get().finish();
                            }
                        });

                        builder.create().show();
                        // Returning TRUE marks the event as handled, so the original callback
                        // never sees this key press.
                        return Boolean.TRUE;
                    }
                }
            }
        }

        // Any unmatched call is reflected onto the wrapped callback with the same arguments, and
        // its result is returned.
        return method.invoke(originalCallback, args);
    }
}
