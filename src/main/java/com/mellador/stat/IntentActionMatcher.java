/*
 * Compares an Intent's action with fixed platform action strings, through a lazily created
 * singleton. Each isX method delegates to matchesAction, which returns false for a null intent, a
 * null action, or any mismatch. The enabled flag is only stored and read back; no matcher here
 * consults it.
 */
package com.mellador.stat;

import android.content.Intent;
import android.text.TextUtils;

import java.util.Set;

public class IntentActionMatcher {
    private static IntentActionMatcher instance = null;
    private boolean enabled = false;

    private IntentActionMatcher() {

    }

    /**
     * Synchronized, so concurrent first calls still create just one instance.
     */
    public static synchronized IntentActionMatcher getInstance() {
        if (instance == null) {
            instance = new IntentActionMatcher();
        }
        return instance;
    }

    /**
     * Returns false for a null intent and for a null or empty action; unlike the isX methods, it
     * accepts any non-empty action.
     */
    public static boolean hasAction(Intent intent) {
        return intent != null && !TextUtils.isEmpty(intent.getAction());
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isBatteryChanged(Intent intent) {
        return matchesAction(intent, "android.intent.action.BATTERY_CHANGED");
    }

    public boolean isBootCompleted(Intent intent) {
        return matchesAction(intent, "android.intent.action.BOOT_COMPLETED");
    }

    public boolean isCloseSystemDialogs(Intent intent) {
        return matchesAction(intent, "android.intent.action.CLOSE_SYSTEM_DIALOGS");
    }

    public boolean isConnectivityChanged(Intent intent) {
        return matchesAction(intent, "android.net.conn.CONNECTIVITY_CHANGE");
    }

    public boolean isDateChanged(Intent intent) {
        return matchesAction(intent, "android.intent.action.DATE_CHANGED");
    }

    public boolean isStorageLow(Intent intent) {
        return matchesAction(intent, "android.intent.action.DEVICE_STORAGE_LOW");
    }

    public boolean isHeadsetPlug(Intent intent) {
        return matchesAction(intent, "android.intent.action.HEADSET_PLUG");
    }

    /**
     * Compares only the action; the launcher category is not checked, so any MAIN intent matches.
     */
    public boolean isMainAction(Intent intent) {
        return matchesAction(intent, "android.intent.action.MAIN");
    }

    public boolean isScreenOff(Intent intent) {
        return matchesAction(intent, "android.intent.action.SCREEN_OFF");
    }

    public boolean isScreenOn(Intent intent) {
        return matchesAction(intent, "android.intent.action.SCREEN_ON");
    }

    public boolean isSearch(Intent intent) {
        return matchesAction(intent, "android.intent.action.SEARCH");
    }

    public boolean isUserPresent(Intent intent) {
        return matchesAction(intent, "android.intent.action.USER_PRESENT");
    }

    public boolean isView(Intent intent) {
        return matchesAction(intent, "android.intent.action.VIEW");
    }

    public boolean isWebSearch(Intent intent) {
        return matchesAction(intent, "android.intent.action.WEB_SEARCH");
    }

    /**
     * Returns false when the intent, its category set, or the requested category is null;
     * otherwise it tests membership.
     */
    private static boolean hasCategory(Intent intent, String category) {
        Set<String> categories = getCategories(intent);
        return categories != null && category != null && categories.contains(category);
    }

    private static Set<String> getCategories(Intent intent) {
        if (intent == null) {
            return null;

        } else {
            return intent.getCategories();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Uses an exact, case-sensitive equals. "android.intent.action.VIEW" satisfies only isView,
     * and an intent with no action fails every check.
     */
    private boolean matchesAction(Intent intent, String action) {
        String intentAction = getAction(intent);
        return intentAction != null && action != null && intentAction.equals(action);
    }

    private static String getAction(Intent intent) {
        if (intent == null) {
            return null;
        } else {
            return intent.getAction();
        }
    }
}
