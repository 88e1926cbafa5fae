// Stand-in for Cast's CastRemoteDisplayLocalService (not served): starts the subclass service for a device and hands it the device's display; the stand-in has no remote screen, so that is the phone's own display.
package com.google.android.gms.cast;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.view.Display;

import com.google.android.gms.common.api.Status;

public abstract class g extends Service {

    /** Callbacks of a start request. */
    public interface a_2 {
        /** The service was created. */
        void a(g service);

        /** The remote display session started. */
        void b(g service);

        /** The session could not start. */
        void a(Status status);
    }

    /** Notification settings of the session. */
    public static final class b_2 {
        final PendingIntent notificationPendingIntent;

        b_2(PendingIntent notificationPendingIntent) {
            this.notificationPendingIntent = notificationPendingIntent;
        }

        public static final class a_2 {
            private PendingIntent notificationPendingIntent;

            public a_2 a(PendingIntent pendingIntent) {
                this.notificationPendingIntent = pendingIntent;
                return this;
            }

            public b_2 a() {
                return new b_2(notificationPendingIntent);
            }
        }
    }

    private static g instance;
    private static a_2 pendingCallbacks;

    /** Starts the service class for the device; the callbacks hear when it is created and when the session runs. */
    public static void a(Context context, Class<? extends g> serviceClass, String applicationId, CastDevice device,
            b_2 notificationSettings, a_2 callbacks) {
        pendingCallbacks = callbacks;
        context.startService(new Intent(context, serviceClass));
    }

    /** The running session's service, or null when nothing is cast. */
    public static g b() {
        return instance;
    }

    /** Ends the running session. */
    public static void c() {
        g service = instance;
        if (service != null) {
            instance = null;
            service.onDismissPresentation();
            service.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        a_2 callbacks = pendingCallbacks;
        pendingCallbacks = null;
        if (callbacks != null) {
            callbacks.a(this);
        }
        Display display = ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
        onCreatePresentation(display);
        if (callbacks != null) {
            callbacks.b(this);
        }
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
            onDismissPresentation();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Hook: the session's display is ready to show a presentation on. */
    public void onCreatePresentation(Display display) {
    }

    /** Hook: the session ends; dismiss the presentation. */
    public void onDismissPresentation() {
    }
}
