/*
 * A checkable button that draws a circular progress pie with a pinned or unpinned icon and a
 * shadow on top. init sets max to 100 and progress to 0, lets XML attributes override these and
 * the two colors, and loads three drawables. The shadow's intrinsic width sets the view's size and
 * the square the icons fill. setMax and setProgress store a value and redraw, and SavedState
 * carries both values across instance-state save and restore.
 */
package com.telbetix.floatingtube.zi.widget.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.telbetix.common.res.R;

public class PinProgressButton extends CompoundButton
{
    private int max;
    private int progress;

    private Drawable pinnedDrawable;
    private Drawable unpinnedDrawable;
    private Drawable shadowDrawable;

    private int shadowSize;
    private int innerSize;
    private Paint circlePaint;
    private Paint progressPaint;
    private Rect shadowBounds = new Rect();
    private RectF innerBounds = new RectF();

    public PinProgressButton(Context context)
    {
        super(context);
        init(context, null, 0);
    }

    public PinProgressButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PinProgressButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle)
    {
        max = 100;
        progress = 0;

        Resources res = getResources();
        int circleColor = res.getColor(R.color.pin_progress_default_circle_color);
        int progressColor = res.getColor(R.color.pin_progress_default_progress_color);

        if (attrs != null)
        {
            // Attribute values override the defaults read just above. The TypedArray is recycled
            // once all four are read.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PinProgressButton, defStyle, 0);
            max = typedArray.getInteger(R.styleable.PinProgressButton_max, max);
            progress = typedArray.getInteger(R.styleable.PinProgressButton_progress, progress);
            circleColor = typedArray.getColor(R.styleable.PinProgressButton_circleColor, circleColor);
            progressColor = typedArray.getColor(R.styleable.PinProgressButton_progressColor, progressColor);
            typedArray.recycle();
        }

        pinnedDrawable = res.getDrawable(R.drawable.pin_progress_pinned);
        // Registering this view as callback lets each drawable ask the view to redraw when its
        // image changes.
        pinnedDrawable.setCallback(this);
        unpinnedDrawable = res.getDrawable(R.drawable.pin_progress_unpinned);
        unpinnedDrawable.setCallback(this);
        shadowDrawable = res.getDrawable(R.drawable.pin_progress_shadow);
        shadowDrawable.setCallback(this);

        // One dimension serves as both width and height for measuring and for the drawable bounds.
        shadowSize = shadowDrawable.getIntrinsicWidth();
        innerSize = res.getDimensionPixelSize(R.dimen.pin_progress_inner_size);

        circlePaint = new Paint();
        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);
    }

    public int getMax()
    {
        return max;
    }

    public void setMax(int max)
    {
        this.max = max;
        invalidate();
    }

    public int getProgress()
    {
        return progress;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // resolveSize keeps shadowSize unless the spec is EXACTLY or an AT_MOST smaller than it.
        setMeasuredDimension(resolveSize(shadowSize, widthMeasureSpec), resolveSize(shadowSize, heightMeasureSpec));
    }

    @Override
    protected void drawableStateChanged()
    {
        // Forwards pressed and checked states to stateful drawables so selector images match the
        // button state.
        super.drawableStateChanged();

        if (pinnedDrawable.isStateful())
        {
            pinnedDrawable.setState(getDrawableState());
        }

        if (unpinnedDrawable.isStateful())
        {
            unpinnedDrawable.setState(getDrawableState());
        }

        if (shadowDrawable.isStateful())
        {
            shadowDrawable.setState(getDrawableState());
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        shadowBounds.set(0, 0, shadowSize, shadowSize);
        // Centers the shadow square. A 100px-wide view with a 60px shadow offsets it by 20px.
        shadowBounds.offset((getWidth() - shadowSize) / 2, (getHeight() - shadowSize) / 2);
        // Grows the circle by half a pixel on each side before centering it like the shadow.
        innerBounds.set(-0.5f, -0.5f, innerSize + 0.5f, innerSize + 0.5f);
        innerBounds.offset((getWidth() - innerSize) / 2, (getHeight() - innerSize) / 2);
        canvas.drawArc(innerBounds, 0, 360, true, circlePaint);
        // Integer sweep from the top, going clockwise. Progress 25 of max 100 gives 9000 / 100 =
        // 90 degrees.
        canvas.drawArc(innerBounds, -90, 360 * progress / max, true, progressPaint);

        // The checked state picks the icon. The shadow is drawn after it, so it sits over the
        // icon.
        Drawable foreground = isChecked() ? pinnedDrawable : unpinnedDrawable;
        foreground.setBounds(shadowBounds);
        foreground.draw(canvas);

        shadowDrawable.setBounds(shadowBounds);
        shadowDrawable.draw(canvas);
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable parcelable = super.onSaveInstanceState();
        // When saving is disabled, only the superclass state is returned.
        if (isSaveEnabled())
        {
            SavedState ss = new SavedState(parcelable);
            ss.max = max;
            ss.progress = progress;
            parcelable = ss;
        }

        return parcelable;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // Any other state type, for example one saved before this class added its own, goes
        // straight to the superclass.
        if (!(state instanceof SavedState))
        {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        max = ss.max;
        progress = ss.progress;
    }

    /**
     * Parcels progress before max. The reading constructor must keep that same order or the values
     * swap.
     */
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
        private int max;
        private int progress;

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        private SavedState(Parcel in)
        {
            super(in);
            progress = in.readInt();
            max = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(progress);
            dest.writeInt(max);
        }
    }
}
