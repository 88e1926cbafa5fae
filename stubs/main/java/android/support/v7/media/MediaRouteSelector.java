// Stand-in for mediarouter-v7's MediaRouteSelector (not served): the control categories a route must offer one of.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    /** Builder of a selector. */
    public static final class Builder {
        private final List<String> categories = new ArrayList<>();

        /** Adds a control category. */
        public Builder addControlCategory(String category) {
            // A null category is accepted here, unlike the library's builder, which throws
            // IllegalArgumentException for it.
            if (!categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(categories));
        }
    }

    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    boolean matches(List<String> routeCategories) {
        for (String category : routeCategories) {
            if (controlCategories.contains(category)) {
                return true;
            }
        }
        return false;
    }
}
