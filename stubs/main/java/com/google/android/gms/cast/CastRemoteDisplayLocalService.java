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

public abstract class CastRemoteDisplayLocalService extends Service {

    /** Callbacks of a start request. */
    public interface Callbacks {
        /** The service was created. */
        void onServiceCreated(CastRemoteDisplayLocalService service);

        /** The remote display session started. */
        void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service);

        /** The session could not start. */
        void onRemoteDisplaySessionError(Status status);
    }

    /** Notification settings of the session. */
    public static final class NotificationSettings {
        final PendingIntent notificationPendingIntent;

        NotificationSettings(PendingIntent notificationPendingIntent) {
            this.notificationPendingIntent = notificationPendingIntent;
        }

        public static final class Builder {
            private PendingIntent notificationPendingIntent;

            public Builder setNotificationPendingIntent(PendingIntent pendingIntent) {
                this.notificationPendingIntent = pendingIntent;
                return this;
            }

            public NotificationSettings build() {
                return new NotificationSettings(notificationPendingIntent);
            }
        }
    }

    private static CastRemoteDisplayLocalService instance;
    private static Callbacks pendingCallbacks;

    /** Starts the service class for the device; the callbacks hear when it is created and when the session runs. */
    public static void startService(Context context, Class<? extends CastRemoteDisplayLocalService> serviceClass, String applicationId,
            CastDevice device, NotificationSettings notificationSettings, Callbacks callbacks) {
        // The application id, device and notification settings are ignored: no device is connected
        // and no notification is shown, while Cast's service runs in the foreground with that
        // notification.
        pendingCallbacks = callbacks;
        context.startService(new Intent(context, serviceClass));
    }

    /** The running session's service, or null when nothing is cast. */
    public static CastRemoteDisplayLocalService getInstance() {
        return instance;
    }

    /** Ends the running session. */
    public static void stopService() {
        CastRemoteDisplayLocalService service = instance;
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
        Callbacks callbacks = pendingCallbacks;
        pendingCallbacks = null;
        if (callbacks != null) {
            callbacks.onServiceCreated(this);
        }
        Display display = ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
        onCreatePresentation(display);
        // The session counts as started as soon as the service is created, and the error callback
        // is never called, while in Cast the session starts only after the device connects.
        if (callbacks != null) {
            callbacks.onRemoteDisplaySessionStarted(this);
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
