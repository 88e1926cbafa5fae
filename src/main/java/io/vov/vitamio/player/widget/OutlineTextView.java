/*
 * Draws each line twice through the same Paint: first as a rounded black stroke two
 * density-independent pixels wide, then filled in the view's own text colours. The invalidate
 * override and the drawingOutline flag work together, so the colour swaps made during onDraw do
 * not schedule another draw.
 */
package io.vov.vitamio.player.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Subtitle text that stays readable over any picture: each line is drawn first as a black stroke,
 * then filled in the text colour on top.
 */
public class OutlineTextView extends TextView {

    private static final int OUTLINE_COLOR = Color.BLACK;

    private float outlineWidth;
    /**
     * True only while onDraw runs; invalidate reads it to drop the requests that setTextColor
     * makes.
     */
    private boolean drawingOutline;

    public OutlineTextView(Context context) {
        super(context);
        init();
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Converts 2 dp to pixels for this screen, e.g. 2 dp is 6 px at a density of 3.
        outlineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
    }

    /**
     * The colour swaps in onDraw would each ask for another draw; those requests are dropped.
     */
    @Override
    public void invalidate() {
        if (!drawingOutline)
            super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Kept before setTextColor(OUTLINE_COLOR) replaces the whole colour list, so the fill pass
        // can put back every state's colour.
        ColorStateList fillColors = getTextColors();
        Paint paint = getPaint();
        drawingOutline = true;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(outlineWidth);
        setTextColor(OUTLINE_COLOR);
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        // Style and colours return to fill, leaving the Paint as TextView expects for later draws;
        // the stroke width stays but a fill ignores it.
        setTextColor(fillColors);
        super.onDraw(canvas);

        drawingOutline = false;
    }
}
