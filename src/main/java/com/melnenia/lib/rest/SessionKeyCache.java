/*
 * Caches one session key per login in the default shared preferences, under a prefix joined to the
 * login string.
 */
package com.melnenia.lib.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SessionKeyCache
{
    private static final String PREF_KEY_LP_SESSION_KEY = "LP_SESSION_KEY_";

    public static String getSessionKey(Context context, String login)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String key = PREF_KEY_LP_SESSION_KEY + login;

        return sp.getString(key, null);
    }

    public static void setSessionKey(Context context, String login, String sessionKey)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        String key = PREF_KEY_LP_SESSION_KEY + login;

        // The old value is removed first, so passing null clears the login's cached key and
        // getSessionKey then returns null.
        editor.remove(key);
        if (sessionKey != null)
        {
            editor.putString(key, sessionKey);
        }
        editor.commit();
    }
}
