package com.garneren.insync_android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that reports a tap anywhere on it to its click listener, while its children
 * still get every touch.
 */
public class TapAwareRelativeLayout extends RelativeLayout {
	private final GestureDetector tapDetector;

	public TapAwareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return performClick();
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		tapDetector.onTouchEvent(ev);
		return false;
	}
}
