package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the push registration helper of the Google Cloud Messaging client library (a service that
 * can't be had here). register gives the id at once, made from the sender id and the app's package, and
 * keeps it in the library's own preferences.
 */
public final class GCMRegistrar {
    private static final String PREFS = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        // Stores an id at once; the real library requests it from GCM and delivers it later by
        // broadcast.
        prefs(context).edit().putString("regId", "gcm-" + String.join(",", senderIds) + "-" + context.getPackageName()).commit();
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean("onServer", false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
