// Stand-in for mediarouter-v7's MediaRouteSelector (not served): the control categories a route must offer one of.
package android.support.v7.e;

import java.util.ArrayList;
import java.util.List;

public final class f {
    /** Builder of a selector. */
    public static final class a_2 {
        private final List<String> categories = new ArrayList<>();

        /** Adds a control category. */
        public a_2 a(String category) {
            if (!categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        public f a() {
            return new f(new ArrayList<>(categories));
        }
    }

    private final List<String> controlCategories;

    private f(List<String> controlCategories) {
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
