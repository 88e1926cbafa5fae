/*
 * Sends every touch event to a ScaleGestureDetector and a GestureDetector and turns their
 * callbacks into calls on one GestureListener. onTouchEvent frames each gesture with
 * onGestureStart on the down event and onGestureEnd on up or cancel, and resets the drag axis at
 * both ends. The scale detector is rebuilt for each new gesture. While it reports a pinch, the tap
 * and scroll detector gets no events. The callbacks assume a listener is set, which onTouchEvent
 * makes sure of before feeding any detector.
 */
package io.vov.vitamio.player.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Touch gestures over the player: tap, double tap, long press, a drag reported along the axis it
 * started on, and a pinch reported through onAdjust with ADJUST_SCALE.
 */
public class PlayerGestureDetector {

    /**
     * onAdjust action of a pinch. The delta is the scale factor of one step, so 1 keeps the size,
     * above 1 grows and below 1 shrinks.
     */
    public static final int ADJUST_SCALE = 1;

    /**
     * The drag axis of the current gesture. It stays none until the gesture's first scroll step.
     */
    private static final int AXIS_NONE = 0;
    private static final int AXIS_HORIZONTAL = 1;
    private static final int AXIS_VERTICAL = 2;

    public interface GestureListener {

        void onGestureStart();

        void onGestureEnd();

        void onHorizontalScroll(float deltaX);

        void onVerticalScroll(float deltaY);

        void onSingleTap();

        void onDoubleTap();

        void onAdjust(float delta, int action);

        void onLongPress();
    }

    private final Context context;
    private final GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * The down time of the gesture the current scale detector was built for. It starts at 0.
     */
    private long gestureDownTime;
    private GestureListener listener;
    private boolean scaleEnabled;
    /**
     * True between onScaleBegin and onScaleEnd. While it is true, the tap and scroll detector sees
     * nothing.
     */
    private boolean scaling;
    private int scrollAxis = AXIS_NONE;

    public PlayerGestureDetector(Context context) {
        this.context = context;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouchEvent return true, so the view goes on
                // receiving the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                listener.onSingleTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onDoubleTap();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                listener.onLongPress();
            }

            // The distances are from the previous event to this one, so the deltas are the
            // opposite of the finger's movement. The first step picks the axis for the drag.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scrollAxis == AXIS_NONE) {
                    // A tie goes horizontal. For example, a first step of (-6, 4) picks
                    // horizontal, and any vertical motion later in the same drag is dropped.
                    scrollAxis = Math.abs(distanceX) >= Math.abs(distanceY) ? AXIS_HORIZONTAL : AXIS_VERTICAL;
                }
                if (scrollAxis == AXIS_HORIZONTAL) {
                    listener.onHorizontalScroll(distanceX);
                } else {
                    listener.onVerticalScroll(distanceY);
                }
                return true;
            }
        });

        newScaleDetector();
    }

    /**
     * A new detector holds no span from an earlier gesture. Quick scale is switched off again on
     * each new one.
     */
    private void newScaleDetector() {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, not to the pinch start, so a
                // total zoom is the product of the steps: 1.1 followed by 1/1.1 ends where it
                // began.
                listener.onAdjust(detector.getScaleFactor(), ADJUST_SCALE);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
            }
        });
        // A double tap stays a double tap instead of starting a one-finger zoom.
        scaleDetector.setQuickScaleEnabled(false);
    }

    /**
     * With scaleEnabled false a pinch is ignored and two fingers only scroll.
     */
    public void setGestureListener(GestureListener listener, boolean scaleEnabled) {
        // Both fields are read on every event, so calling this during a gesture takes effect from
        // the next event.
        this.listener = listener;
        this.scaleEnabled = scaleEnabled;
    }

    /**
     * Returns false while no listener is set. A pinch in progress hides the events from the tap
     * and scroll detection.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The axis is cleared here as well as on up, which covers a gesture whose end was
            // never delivered.
            scrollAxis = AXIS_NONE;
            listener.onGestureStart();
        }
        boolean handled = false;
        // An owner may pass on only the moves of a pinch (the floating window does), so a new
        // gesture is known by its down time and starts a fresh pinch, not one from the last span.
        if (event.getDownTime() != gestureDownTime) {
            gestureDownTime = event.getDownTime();
            // Clears a pinch flag left over when the old detector never reported a scale end.
            scaling = false;
            newScaleDetector();
        }
        if (scaleEnabled) {
            // The scale detector runs first, so a pinch that begins on this event sets scaling
            // before the tap and scroll check below.
            handled = scaleDetector.onTouchEvent(event);
        }
        if (!scaling) {
            // handled is true when either detector claims the event.
            handled |= gestureDetector.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scrollAxis = AXIS_NONE;
            listener.onGestureEnd();
        }
        return handled;
    }
}
