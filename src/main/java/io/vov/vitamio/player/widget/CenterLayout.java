/*
 * A ViewGroup that sizes itself to hold its largest visible child (child size plus left and top
 * margin, plus its own padding) and then centres each visible child inside its own measured size.
 * onMeasure saves the padding into fields that onLayout reads later, so layout relies on a measure
 * pass having run first. Every child must carry CenterLayoutParams. Params that fail
 * checkLayoutParams are converted by generateLayoutParams when the child is added.
 */
package io.vov.vitamio.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

@RemoteViews.RemoteView
public class CenterLayout extends ViewGroup {

    /**
     * Filled from getMeasuredWidth/Height at the start of onLayout. onMeasure uses its own locals
     * of the same names.
     */
    private int measuredWidth;
    private int measuredHeight;

    /**
     * Written by onMeasure and read by onLayout to offset each child.
     */
    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int paddingTop = 0;
    private int paddingBottom = 0;

    public CenterLayout(Context context) {
        super(context);
    }

    public CenterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = null;
        int count = getChildCount();
        // Children are measured first so that getMeasuredWidth/Height in the loop reflect the
        // current specs.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
        int maxWidth = 0;
        int maxHeight = 0;

        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            // GONE children neither enlarge the layout nor get positioned. INVISIBLE ones still
            // count.
            if (child.getVisibility() != View.GONE) {
                CenterLayoutParams layoutParams = (CenterLayoutParams) child.getLayoutParams();
                // Only left and top margins exist in CenterLayoutParams, so they are the only
                // margins added.
                int childWidth = layoutParams.leftMargin + child.getMeasuredWidth();
                int childHeight = layoutParams.topMargin + child.getMeasuredHeight();
                if (childWidth > maxWidth) {
                    maxWidth = childWidth;
                }
                if (childHeight > maxHeight) {
                    maxHeight = childHeight;
                }
            }
        }

        // Example: padding 8 + 8 and a widest child of 100 with leftMargin 10 gives 126 before the
        // minimum and the spec are applied.
        int measuredWidth = paddingLeft + paddingRight + maxWidth;
        int measuredHeight = paddingTop + paddingBottom + maxHeight;
        measuredHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());
        measuredWidth = Math.max(measuredWidth, getSuggestedMinimumWidth());

        // resolveSize returns the spec size under EXACTLY, the smaller of 126 and the spec size
        // under AT_MOST, and 126 under UNSPECIFIED.
        measuredWidth = resolveSize(measuredWidth, widthMeasureSpec);
        measuredHeight = resolveSize(measuredHeight, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        View child = null;
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();

        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                CenterLayoutParams layoutParams = (CenterLayoutParams) child.getLayoutParams();

                int left = paddingLeft + layoutParams.leftMargin;
                // A positive width is an explicit pixel size and is used for centring.
                // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the measured
                // width. Example: measured width 300, child 100, padding 8, margin 0 gives left =
                // 8 + 100 = 108.
                if (layoutParams.width > 0) {
                    left += (int) ((measuredWidth - layoutParams.width) / 2.0);
                } else {
                    left += (int) ((measuredWidth - child.getMeasuredWidth()) / 2.0);
                }
                int top = paddingTop + layoutParams.topMargin;
                if (layoutParams.height > 0) {
                    top += (int) ((measuredHeight - layoutParams.height) / 2.0);
                } else {
                    top += (int) ((measuredHeight - child.getMeasuredHeight()) / 2.0);
                }
                // The child is always laid out at its measured size, even when the declared size
                // was used to centre it.
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof CenterLayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new CenterLayoutParams(p);
    }

    /**
     * Adds leftMargin and topMargin, which default to 0 when converted from plain LayoutParams.
     */
    public static class CenterLayoutParams extends ViewGroup.LayoutParams {

        public int leftMargin;
        public int topMargin;

        public CenterLayoutParams(LayoutParams layoutParams) {
            super(layoutParams);
        }
    }
}
