/*
 * A SeekBar that overlays buffered ranges on its track. setSegments stores a flat array of start
 * and end fractions, then posts message 42 to a handler that invalidates the view. onDraw paints
 * each pair as a thin rectangle across the padded track width. The array is kept across
 * instance-state save and restore through SavedState.
 */
package com.telbetix.floatingtube.zi.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.telbetix.common.res.R;
import com.telbetix.floatingtube.zi.util.WeakHandler;

public class SegmentSeekBar extends SeekBar
{
    private RectF segmentBounds;
    private Paint bufferPaint;
    private double[] segments;
    private Handler handler;

    public SegmentSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init(context);
    }

    public SegmentSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context);
    }

    public SegmentSeekBar(Context context)
    {
        super(context);

        init(context);
    }

    private void init(Context context)
    {
        segmentBounds = new RectF(0, 0, 0, 0);
        // The handler turns message 42 into an invalidate of this bar.
        handler = new WeakHandler<Context>(context)
        {
            @Override
            public void handleMessage(Message msg)
            {
                // message 42 requests a redraw of the segments
                if (msg.what == 42)
                {
                    SegmentSeekBar.this.invalidate();
                }
            }
        };

        bufferPaint = new Paint();
        bufferPaint.setAntiAlias(true);
        bufferPaint.setColor(context.getResources().getColor(R.color.seekbar_buffer_color));
    }

    public void setSegments(double[] segs)
    {
        // Null or empty input is ignored, so the previous segments stay on screen.
        if (segs == null || segs.length <= 0)
        {
            return;
        }

        this.segments = segs;
        // Dropping any pending 42 before sending keeps at most one redraw queued, however often
        // segments change.
        handler.removeMessages(42);
        handler.sendEmptyMessage(42);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (segments != null)
        {
            // Entries are read two at a time as start and end fractions of the track width.
            for (int i = 0; i < segments.length; i += 2)
            {
                double seg_start = segments[i];
                double seg_end = segments[i + 1];

                int width = getWidth() - getPaddingLeft() - getPaddingRight();

                // With a 1000px track and the pair 0.2, 0.5, left is 200 and right is 200 + 300 =
                // 500.
                segmentBounds.left = (int)(seg_start * width);
                segmentBounds.right = segmentBounds.left + ((int)((seg_end - seg_start) * width));
                // The bar runs from 4px above to 2px below the view's vertical center, so it is
                // 6px tall. It is then shifted down by the top padding.
                segmentBounds.top = getHeight() / 2 - 4;
                segmentBounds.bottom = getHeight() / 2 + 2;

                // Save and restore undo the padding translation so it does not build up across
                // loop iterations.
                canvas.save();
                canvas.translate(getPaddingLeft(), getPaddingTop());
                canvas.drawRect(segmentBounds, bufferPaint);
                canvas.restore();
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable parcelable = super.onSaveInstanceState();
        if (isSaveEnabled())
        {
            SavedState ss = new SavedState(parcelable);
            // Only the array reference is stored here. writeToParcel copies its contents when
            // parceled.
            ss.segments = segments;
            parcelable = ss;
        }

        return parcelable;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if (!(state instanceof SavedState))
        {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        segments = ss.segments;
    }

    public static class SavedState extends BaseSavedState
    {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel source)
            {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
        private double[] segments;

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        private SavedState(Parcel in)
        {
            super(in);
            // Reads the length-prefixed array written by writeDoubleArray. A null array
            // round-trips as null.
            segments = in.createDoubleArray();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);

            dest.writeDoubleArray(segments);
        }
    }
}
