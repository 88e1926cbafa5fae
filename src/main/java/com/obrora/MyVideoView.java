/*
 * A VideoView that measures itself at the stored video width and height once the width is nonzero.
 * Otherwise it falls back to the default sizing from the measure specs.
 */
package com.obrora;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class MyVideoView extends VideoView {

	private int videoWidth;
	private int videoHeight;
	private ScaleMode scaleMode = ScaleMode.ORIGINAL;
	boolean enabled = false;
	
	public static enum ScaleMode {
		ORIGINAL, FULL_SCREEN, ZOOM
	}
	
	public MyVideoView(Context context) {
		super(context);
	}
	
	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// With a zero width, getDefaultSize(0, spec) yields the spec size under AT_MOST or
    	// EXACTLY, and 0 under UNSPECIFIED.
    	if (videoWidth == 0) {
            setMeasuredDimension(getDefaultSize(videoWidth,widthMeasureSpec),
                    getDefaultSize(videoHeight, heightMeasureSpec));
    	} else {
    		// These are exact pixel sizes, so parent constraints are ignored here.
    		setMeasuredDimension(videoWidth, videoHeight);
    	}
    }
}
