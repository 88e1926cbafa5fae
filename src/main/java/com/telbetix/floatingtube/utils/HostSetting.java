/*
 * Both accessors read the preference again on every call, so a changed setting applies to the next
 * request without a restart. A missing or empty value, or no application context yet, returns the
 * caller's own value.
 */
package com.telbetix.floatingtube.utils;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telbetix.floatingtube.MyApplication;

/**
 * The one setting that points the Data API, the video pages and the suggestions at another server:
 * the default preference "pref_server", for example "http://127.0.0.1:8080". Unset, each caller
 * keeps its real scheme and host.
 */
public class HostSetting {
    public static final String KEY = "pref_server";

    private static Uri server() {
        Context context = MyApplication.getAppContext();
        String server = context == null ? null
                : PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null);
        return TextUtils.isEmpty(server) ? null : Uri.parse(server);
    }

    public static String scheme(String real) {
        Uri server = server();
        // Each helper parses the setting on its own and falls back only when the whole setting is
        // unset.
        return server == null ? real : server.getScheme();
    }

    /** Host and port, encoded: for Uri.Builder.encodedAuthority. */
    public static String authority(String real) {
        Uri server = server();
        return server == null ? real : server.getEncodedAuthority();
    }
}
