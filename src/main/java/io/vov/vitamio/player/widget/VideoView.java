/*
 * A SurfaceView that forwards its holder's create, change and destroy events to the receiver set
 * by init, and sizes itself by writing its layout params. setVideoLayout picks a width and height
 * from the mode, the layout size and the aspect ratio. Every size it sets is also stored in
 * scaledHeight, which custom mode then reuses.
 */
package io.vov.vitamio.player.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * Surface the player draws into. The holder's events go to the SurfaceCallback given to init, and
 * the view sizes itself to the video through its layout params, so a CenterLayout parent centres
 * it.
 */
public class VideoView extends SurfaceView {

    /**
     * Shown at its own size, or fitted when it is larger than the layout.
     */
    public static final int VIDEO_LAYOUT_ORIGIN = 0;
    /**
     * The largest size inside the layout that keeps the aspect ratio.
     */
    public static final int VIDEO_LAYOUT_SCALE = 1;
    /**
     * Fills the layout and ignores the aspect ratio.
     */
    public static final int VIDEO_LAYOUT_STRETCH = 2;
    /**
     * Covers the layout keeping the aspect ratio, so the overflow is cut off.
     */
    public static final int VIDEO_LAYOUT_ZOOM = 3;
    /**
     * Height scaledHeight, set by a pinch, keeping the aspect ratio.
     */
    public static final int VIDEO_LAYOUT_CUSTOM = 4;

    /**
     * The height last laid out. A pinch changes it and then lays out in VIDEO_LAYOUT_CUSTOM.
     */
    public int scaledHeight;

    /**
     * Null until init runs; the forwarding callback checks it, so holder events before init are
     * dropped.
     */
    private SurfaceCallback surfaceCallback;

    /**
     * A single fixed instance, so init can remove it from the holder and add it again by identity.
     */
    private final SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (surfaceCallback != null)
                surfaceCallback.surfaceCreated(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (surfaceCallback != null)
                surfaceCallback.surfaceChanged(holder, format, width, height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (surfaceCallback != null)
                surfaceCallback.surfaceDestroyed(holder);
        }
    };

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * May be called again. The holder then keeps one callback, pointed at the new receiver.
     * Hardware decoding leaves the pixel format to the decoder; software output is RGBA_8888.
     */
    public void init(Context context, SurfaceCallback callback, boolean hardwareDecode) {
        surfaceCallback = callback;
        SurfaceHolder holder = getHolder();
        // Removing before adding keeps repeated init calls from registering the callback twice,
        // which would deliver every surface event twice.
        holder.removeCallback(holderCallback);
        holder.addCallback(holderCallback);
        holder.setFormat(hardwareDecode ? PixelFormat.OPAQUE : PixelFormat.RGBA_8888);
    }

    /**
     * Sizes the view for the mode inside a layout of layoutWidth x layoutHeight. aspectRatio is the
     * video's shown width over its height; 0 or less uses videoWidth / videoHeight. With no video
     * size yet the view fills its parent.
     */
    public void setVideoLayout(int mode, int layoutWidth, int layoutHeight, int videoWidth,
                               int videoHeight, float aspectRatio) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Needs layout params already set, since they are read and changed in place; any zero or
        // negative size falls back to filling the parent.
        if (videoWidth <= 0 || videoHeight <= 0 || layoutWidth <= 0 || layoutHeight <= 0) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
            return;
        }
        // A given ratio takes priority over the pixel size, e.g. a 640x480 video with aspectRatio
        // 1.78 is laid out as 16:9.
        float ratio = aspectRatio > 0 ? aspectRatio : (float) videoWidth / videoHeight;
        // True when the layout is wider than the video, so the height limits a fitted video.
        boolean wideLayout = (float) layoutWidth / layoutHeight > ratio;
        switch (mode) {
            case VIDEO_LAYOUT_STRETCH:
                setSize(layoutWidth, layoutHeight);
                break;
            case VIDEO_LAYOUT_ZOOM:
                // Covers the layout; e.g. 16:9 in 1080x1920 is not a wide layout (0.5625 < 1.78),
                // so the height is kept: 3413x1920, with the sides cut off.
                if (wideLayout)
                    setSize(layoutWidth, (int) (layoutWidth / ratio));
                else
                    setSize((int) (layoutHeight * ratio), layoutHeight);
                break;
            case VIDEO_LAYOUT_CUSTOM:
                // scaledHeight starts at 0, so custom mode fits the video until a size has been
                // set; after that, width follows from the height, e.g. 900 high at 16:9 gives
                // 1600x900.
                if (scaledHeight > 0)
                    setSize((int) (scaledHeight * ratio), scaledHeight);
                else
                    fit(layoutWidth, layoutHeight, ratio);
                break;
            case VIDEO_LAYOUT_ORIGIN:
                // Kept at its own size only if both sides fit, e.g. 640x360 in 1080x1920 stays
                // 640x360; a 1920x1080 video is fitted instead.
                if (videoHeight <= layoutHeight && videoHeight * ratio <= layoutWidth)
                    setSize((int) (videoHeight * ratio), videoHeight);
                else
                    fit(layoutWidth, layoutHeight, ratio);
                break;
            // VIDEO_LAYOUT_SCALE and any unknown mode are fitted.
            default:
                fit(layoutWidth, layoutHeight, ratio);
                break;
        }
    }

    /**
     * Fits the video into a window of width x height, as the floating window does after a resize.
     */
    public void setForceVideoLayout(int width, int height, float aspectRatio) {
        // Does nothing unless all three values are positive, so the current size stays.
        if (width > 0 && height > 0 && aspectRatio > 0) {
            fit(width, height, aspectRatio);
        }
    }

    private void fit(int layoutWidth, int layoutHeight, float ratio) {
        // A 16:9 video in 1080x1920 is limited by the width: 1080x607.
        if ((float) layoutWidth / layoutHeight > ratio)
            setSize((int) (layoutHeight * ratio), layoutHeight);
        else
            setSize(layoutWidth, (int) (layoutWidth / ratio));
    }

    private void setSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        // Each layout records its height, so a later pinch in custom mode starts from the size now
        // on screen.
        scaledHeight = height;
        setLayoutParams(params);
    }

    /**
     * The receiver that init connects to the surface holder's events.
     */
    public interface SurfaceCallback {
        void surfaceCreated(SurfaceHolder holder);

        void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

        void surfaceDestroyed(SurfaceHolder holder);
    }
}
