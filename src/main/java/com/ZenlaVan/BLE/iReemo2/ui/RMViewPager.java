/*
 * Gates both touch entry points on isEnabled(): while disabled every touch is declined, so the
 * pager neither intercepts drags from its pages nor handles touches itself.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that does not page by swiping while it is disabled.
 */
public class RMViewPager extends ViewPager {

	public RMViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Short-circuiting means ViewPager's own handler never sees a touch that arrives while
		// disabled.
		return isEnabled() && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isEnabled() && super.onTouchEvent(event);
	}
}
