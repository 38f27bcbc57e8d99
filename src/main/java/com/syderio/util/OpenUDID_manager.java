/*
 * Gives the app a lasting random id. sync reads the id from private preferences, or else makes a
 * UUID, strips its four dashes to leave 32 hex digits, and saves it, so later launches read the
 * same value.
 */
package com.syderio.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {
    public static final String PREFS_NAME = "openudid_prefs";
    public static final String PREF_KEY = "openudid";

    private static String OpenUDID = null;

    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        OpenUDID = prefs.getString(PREF_KEY, null);
        if (OpenUDID == null) {
            OpenUDID = UUID.randomUUID().toString().replace("-", "");
            // commit writes at once, so the id is saved before sync returns.
            prefs.edit().putString(PREF_KEY, OpenUDID).commit();
        }
    }

    public static boolean isInitialized() {
        return OpenUDID != null;
    }
}
