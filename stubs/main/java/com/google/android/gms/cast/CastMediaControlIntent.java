// Stand-in for Cast's CastMediaControlIntent (not served): the route category of a receiver app.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    /** The control category that routes to devices running the given receiver app carry. */
    public static String categoryForCast(String applicationId) {
        // A null id gives a category ending in "/null" here, while Cast's version throws
        // IllegalArgumentException.
        return CATEGORY_CAST + "/" + applicationId;
    }
}
