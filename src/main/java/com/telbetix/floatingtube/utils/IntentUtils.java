/*
 * Builds the intent that opens the player. If an external player package is installed and enabled,
 * the intent targets that package's activity explicitly and carries the "pref_language" setting as
 * the "lang" extra, defaulting to "en". Otherwise it opens the app's own VideoActivity.
 */
package com.telbetix.floatingtube.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalmevik.activity.VideoActivity;

public class IntentUtils {


    public static Intent createPlayerIntent(Context context) {
        Intent intent;
        if(isPackageEnabled(context, "com.tools.extendedplayer"))
        {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.tools.extendedplayer", "com.tools.extendedplayer.VideoActivity"));
            String lang = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("pref_language", "en");
            intent.putExtra("lang", lang);
            Log.d("PlayerIntent", "put lang already");
        }
        else
        {
            intent = new Intent(context, VideoActivity.class);
        }
        return intent;

    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, so the enabled flag is
     * read only for an installed one. A missing package prints its stack trace and returns false.
     */
    private static boolean isPackageEnabled(Context context, String packageName)
    {
        boolean installed = false;
        try
        {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed =
                    context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        return installed;
    }
}
