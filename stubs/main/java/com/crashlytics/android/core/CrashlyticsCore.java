// Stand-in for Crashlytics' CrashlyticsCore (not served): its settings are not needed, since nothing is reported.
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public static class Builder {
        /**
         * Ignored here, unlike CrashlyticsCore, which stops reporting when this is true.
         */
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
