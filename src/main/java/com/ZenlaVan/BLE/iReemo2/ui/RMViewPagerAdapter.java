/*
 * Serves a fixed array of views as pages, with each view acting as its own page key.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages over a fixed set of views.
 */
public class RMViewPagerAdapter extends PagerAdapter {

	View[] mViews = new View[0];

	public void addAllViews(View[] views) {
		// The array is held as given, not copied; notifyDataSetChanged makes an attached pager
		// rebuild its pages.
		mViews = views;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mViews.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(mViews[position]);
		// Returning the view itself as the key is what lets isViewFromObject match by identity.
		return mViews[position];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
