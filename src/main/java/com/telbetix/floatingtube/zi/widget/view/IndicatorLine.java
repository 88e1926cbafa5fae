/*
 * Draws a bar from the left edge whose length steps up with the selected item index. Each step is
 * a third of the screen width. setCurrentItem stores the index and requests a redraw.
 */
package com.telbetix.floatingtube.zi.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.telbetix.common.res.R;

public class IndicatorLine extends View
{
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int segmentWidth;

    private int currentItem = 0;

    public IndicatorLine(Context context)
    {
        super(context);
        computeSegmentWidth();
    }

    public IndicatorLine(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        computeSegmentWidth();
    }

    private void computeSegmentWidth()
    {
        // Uses the display width, not this view's width. On a 1080px screen each segment is 360px.
        segmentWidth = getResources().getDisplayMetrics().widthPixels / 3;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        linePaint.setColor(getResources().getColor(R.color.indicator_color));
        linePaint.setAntiAlias(true);

        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        // Item 0 ends at 360, item 1 at 720 and item 2 at 1080 on that screen.
        float right = segmentWidth * (currentItem + 1);
        canvas.drawRect(0, top, right, bottom, linePaint);
    }

    public void setCurrentItem(int currentItem)
    {
        this.currentItem = currentItem;
        invalidate();
    }
}
