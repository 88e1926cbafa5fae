// Stand-in for mediarouter-v7's MediaRouter (not served): a device stand-in holding the routes a test registers (addRoute); with no device there are no routes.
package android.support.v7.e;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class g {
    public static final int UNSELECT_REASON_DISCONNECTED = 1;

    /** Callback of route events; each method does nothing until overridden. */
    public abstract static class a_2 {
        public void onRouteSelected(g router, g_2 route) {
        }

        public void onRouteUnselected(g router, g_2 route) {
        }

        public void onRouteUnselected(g router, g_2 route, int reason) {
            onRouteUnselected(router, route);
        }

        public void onRouteAdded(g router, g_2 route) {
        }

        public void onRouteRemoved(g router, g_2 route) {
        }

        public void onRouteChanged(g router, g_2 route) {
        }

        public void onRouteVolumeChanged(g router, g_2 route) {
        }

        public void onRoutePresentationDisplayChanged(g router, g_2 route) {
        }

        public void onProviderAdded(g router, e_2 provider) {
        }

        public void onProviderRemoved(g router, e_2 provider) {
        }

        public void onProviderChanged(g router, e_2 provider) {
        }
    }

    /** A route provider; the stand-in's routes come from no provider. */
    public static final class e_2 {
        private e_2() {
        }
    }

    /** A route to a device. */
    public static final class g_2 {
        private final String name;
        private final List<String> controlCategories;
        private final Bundle extras;

        g_2(String name, List<String> controlCategories, Bundle extras) {
            this.name = name;
            this.controlCategories = controlCategories;
            this.extras = extras;
        }

        public String getName() {
            return name;
        }

        /** The route's extras (a cast route carries its CastDevice in them). */
        public Bundle v() {
            return extras;
        }

        public boolean matchesSelector(f selector) {
            return selector != null && selector.matches(controlCategories);
        }
    }

    private static final class CallbackRecord {
        final a_2 callback;
        f selector;

        CallbackRecord(a_2 callback, f selector) {
            this.callback = callback;
            this.selector = selector;
        }
    }

    private static g instance;

    private final Context appContext;
    private final List<g_2> routes = new ArrayList<>();
    private final List<CallbackRecord> callbacks = new ArrayList<>();
    private g_2 selectedRoute;

    private g(Context appContext) {
        this.appContext = appContext;
    }

    /** The application's router (a new application, as in each test, starts with no routes). */
    public static g a(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new g(appContext);
        }
        return instance;
    }

    /** Whether a route matching the selector exists (the flags are not needed: the stand-in has no default route). */
    public boolean a(f selector, int flags) {
        for (g_2 route : routes) {
            if (route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the callback (or changes its selector); it hears the events of the routes the selector matches. */
    public void a(f selector, a_2 callback, int flags) {
        for (CallbackRecord record : callbacks) {
            if (record.callback == callback) {
                record.selector = selector;
                return;
            }
        }
        callbacks.add(new CallbackRecord(callback, selector));
    }

    /** Removes the callback. */
    public void a(a_2 callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).callback == callback) {
                callbacks.remove(i);
            }
        }
    }

    public List<g_2> getRoutes() {
        return Collections.unmodifiableList(routes);
    }

    /** The selected device route, or null while playing on the phone. */
    public g_2 getSelectedRoute() {
        return selectedRoute;
    }

    /**
     * Stand-in hook for tests: a device appears, offering the given control category (for a cast
     * receiver: com.google.android.gms.cast.b_2.a(appId)); its extras hold e.g. a CastDevice.
     */
    public g_2 addRoute(String name, String controlCategory, Bundle extras) {
        g_2 route = new g_2(name, Collections.singletonList(controlCategory), extras != null ? extras : new Bundle());
        routes.add(route);
        for (CallbackRecord record : matchingCallbacks(route)) {
            record.callback.onRouteAdded(this, route);
        }
        return route;
    }

    /** Stand-in hook for tests: the device goes away (unselected first if it was selected). */
    public void removeRoute(g_2 route) {
        if (route == selectedRoute) {
            unselect(UNSELECT_REASON_DISCONNECTED);
        }
        if (routes.remove(route)) {
            for (CallbackRecord record : matchingCallbacks(route)) {
                record.callback.onRouteRemoved(this, route);
            }
        }
    }

    /** Selects the route (what picking a device from the route button does). */
    public void selectRoute(g_2 route) {
        if (route == selectedRoute) {
            return;
        }
        if (selectedRoute != null) {
            unselect(UNSELECT_REASON_DISCONNECTED);
        }
        selectedRoute = route;
        for (CallbackRecord record : matchingCallbacks(route)) {
            record.callback.onRouteSelected(this, route);
        }
    }

    /** Unselects the selected route, so playback goes back to the phone. */
    public void unselect(int reason) {
        g_2 route = selectedRoute;
        if (route == null) {
            return;
        }
        selectedRoute = null;
        for (CallbackRecord record : matchingCallbacks(route)) {
            record.callback.onRouteUnselected(this, route, reason);
        }
    }

    private List<CallbackRecord> matchingCallbacks(g_2 route) {
        List<CallbackRecord> matching = new ArrayList<>();
        for (CallbackRecord record : callbacks) {
            if (route.matchesSelector(record.selector)) {
                matching.add(record);
            }
        }
        return matching;
    }
}
