package com.cast;

import android.app.Presentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.telbetix.floatingtube.utils.Logger;
import com.zalmevik.activity.PlayerService;

/**
 * The cast session's service: it shows a presentation with a video surface on the device's display
 * and hands that surface to PlayerService, which then plays the video there.
 */
public class PresentationService extends CastRemoteDisplayLocalService {
    private VideoPresentation presentation;
    private PlayerService playerService;
    private SurfaceHolder surfaceHolder;
    private boolean serviceBound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((PlayerService.LocalBinder) service).getService();
            attachSurface();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    public void onCreatePresentation(Display display) {
        dismissPresentation();
        presentation = new VideoPresentation(this, display);
        try {
            presentation.show();
        } catch (WindowManager.InvalidDisplayException e) {
            Logger.log("presentation display removed");
            presentation = null;
            return;
        }
        serviceBound = bindService(new Intent(this, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDismissPresentation() {
        dismissPresentation();
    }

    private void dismissPresentation() {
        if (playerService != null && surfaceHolder != null) {
            playerService.clearSurface();
        }
        surfaceHolder = null;
        if (serviceBound) {
            unbindService(connection);
            serviceBound = false;
        }
        playerService = null;
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }
    }

    private void attachSurface() {
        if (playerService != null && surfaceHolder != null) {
            playerService.setSurface(surfaceHolder);
        }
    }

    private class VideoPresentation extends Presentation implements SurfaceHolder.Callback {

        VideoPresentation(Context context, Display display) {
            super(context, display);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            SurfaceView surfaceView = new SurfaceView(getContext());
            surfaceView.getHolder().addCallback(this);
            setContentView(surfaceView);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
            attachSurface();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (playerService != null) {
                playerService.clearSurface();
            }
            surfaceHolder = null;
        }
    }
}
