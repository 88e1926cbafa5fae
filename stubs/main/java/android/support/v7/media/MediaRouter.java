// Stand-in for mediarouter-v7's MediaRouter (not served): a device stand-in holding the routes a test registers (addRoute); with no device there are no routes.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    public static final int AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE = 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;
    public static final int UNSELECT_REASON_DISCONNECTED = 1;

    /** Callback of route events; each method does nothing until overridden. */
    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route, int reason) {
            onRouteUnselected(router, route);
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        /**
         * Nothing in this router ever calls this one or the volume, presentation and provider
         * callbacks below; only added, removed, selected and unselected routes are reported.
         */
        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRoutePresentationDisplayChanged(MediaRouter router, RouteInfo route) {
        }

        public void onProviderAdded(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderRemoved(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderChanged(MediaRouter router, ProviderInfo provider) {
        }
    }

    /** A route provider; the stand-in's routes come from no provider. */
    public static final class ProviderInfo {
        private ProviderInfo() {
        }
    }

    /** A route to a device. */
    public static final class RouteInfo {
        private final String name;
        private final List<String> controlCategories;
        private final Bundle extras;

        RouteInfo(String name, List<String> controlCategories, Bundle extras) {
            this.name = name;
            this.controlCategories = controlCategories;
            this.extras = extras;
        }

        public String getName() {
            return name;
        }

        /** The route's extras (a cast route carries its CastDevice in them). */
        public Bundle getExtras() {
            return extras;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector != null && selector.matches(controlCategories);
        }
    }

    private static final class CallbackRecord {
        final Callback callback;
        MediaRouteSelector selector;

        CallbackRecord(Callback callback, MediaRouteSelector selector) {
            this.callback = callback;
            this.selector = selector;
        }
    }

    private static MediaRouter instance;

    private final Context appContext;
    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<CallbackRecord> callbacks = new ArrayList<>();
    private RouteInfo selectedRoute;

    private MediaRouter(Context appContext) {
        this.appContext = appContext;
    }

    /** The application's router (a new application, as in each test, starts with no routes). */
    public static MediaRouter getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new MediaRouter(appContext);
        }
        return instance;
    }

    /** Whether a route matching the selector exists (the flags are not needed: the stand-in has no default route). */
    public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
        for (RouteInfo route : routes) {
            if (route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the callback (or changes its selector); it hears the events of the routes the selector matches. */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        for (CallbackRecord record : callbacks) {
            if (record.callback == callback) {
                // The selector is replaced here and the flags are ignored, whereas the library
                // merges the new selector and flags into the callback's old ones and starts
                // discovery for CALLBACK_FLAG_REQUEST_DISCOVERY.
                record.selector = selector;
                return;
            }
        }
        callbacks.add(new CallbackRecord(callback, selector));
    }

    /** Removes the callback. */
    public void removeCallback(Callback callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).callback == callback) {
                callbacks.remove(i);
            }
        }
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(routes);
    }

    /** The selected device route, or null while playing on the phone. */
    public RouteInfo getSelectedRoute() {
        // Gives null when nothing is selected, unlike the library, where the default route is then
        // the selected one and this never gives null.
        return selectedRoute;
    }

    /**
     * Stand-in hook for tests: a device appears, offering the given control category (for a cast
     * receiver: CastMediaControlIntent.categoryForCast(appId)); its extras hold e.g. a CastDevice.
     */
    public RouteInfo addRoute(String name, String controlCategory, Bundle extras) {
        RouteInfo route = new RouteInfo(name, Collections.singletonList(controlCategory), extras != null ? extras : new Bundle());
        routes.add(route);
        for (CallbackRecord record : matchingCallbacks(route)) {
            record.callback.onRouteAdded(this, route);
        }
        return route;
    }

    /** Stand-in hook for tests: the device goes away (unselected first if it was selected). */
    public void removeRoute(RouteInfo route) {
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
    public void selectRoute(RouteInfo route) {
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
        // Any reason is taken here and afterwards no route is selected, whereas the library
        // rejects an unknown reason and falls back to selecting the default route.
        RouteInfo route = selectedRoute;
        if (route == null) {
            return;
        }
        selectedRoute = null;
        for (CallbackRecord record : matchingCallbacks(route)) {
            record.callback.onRouteUnselected(this, route, reason);
        }
    }

    private List<CallbackRecord> matchingCallbacks(RouteInfo route) {
        List<CallbackRecord> matching = new ArrayList<>();
        for (CallbackRecord record : callbacks) {
            if (route.matchesSelector(record.selector)) {
                matching.add(record);
            }
        }
        return matching;
    }
}
