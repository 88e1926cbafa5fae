/*
 * Does nothing when the screen has no container. Otherwise the banner view replaces whatever the
 * container held and fills its width before the SDK is asked to show it.
 */
package com.telbetix.floatingtube.utils.adver;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.appodeal.ads.Appodeal;

/**
 * Puts the Appodeal banner view into a screen's ad container and asks Appodeal to show it.
 */
public class AppodealBanner {

    public static void showAppodealBanner(Activity activity, RelativeLayout adParent) {
        if (adParent == null) {
            return;
        }
        View banner = Appodeal.getBannerView(activity);
        // Clearing first keeps repeated calls from stacking banner views.
        adParent.removeAllViews();
        adParent.addView(banner, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        Appodeal.show(activity, Appodeal.BANNER_VIEW);
    }
}
