// Stand-in for mediarouter-v7's MediaRouteButton (not served): a "Cast" button; a click selects the first route its selector matches, or unselects the selected one.
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Extends Button and shows the text Cast when no text is given, unlike the library's
 * MediaRouteButton, which is a plain View drawing a cast icon.
 */
public class MediaRouteButton extends Button {
    private MediaRouteSelector routeSelector;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Cast");
            setMinWidth(0);
            setMinimumWidth(0);
            setPadding(0, 0, 0, 0);
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.routeSelector = selector;
    }

    /** In place of the route chooser: disconnects a selected route, else picks the first matching one. */
    public boolean showDialog() {
        MediaRouter router = MediaRouter.getInstance(getContext());
        MediaRouter.RouteInfo selected = router.getSelectedRoute();
        if (selected != null && selected.matchesSelector(routeSelector)) {
            router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
            return true;
        }
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.matchesSelector(routeSelector)) {
                router.selectRoute(route);
                return true;
            }
        }
        return false;
    }
}
