// Stand-in for the Appodeal ads SDK (not served): loads and shows no ads; its banner view stays empty.
package com.appodeal.ads;

import android.app.Activity;
import android.view.View;

public final class Appodeal {
    public static final int BANNER_VIEW = 64;

    private Appodeal() {
    }

    /** An empty view where a banner would be shown (a Space, so it takes no room). */
    public static View getBannerView(Activity activity) {
        // A blank Space here, unlike Appodeal, whose banner view holds the loaded banner.
        return new android.widget.Space(activity);
    }

    /** Shows an ad of the given type; there is none, so it answers false. */
    public static boolean show(Activity activity, int adType) {
        return false;
    }

    /** Resumes the given ad types on the activity; there are none to resume. */
    public static void onResume(Activity activity, int adTypes) {
    }
}
