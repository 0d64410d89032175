/*
 * Builds one ImageView per help picture and feeds them to an RMViewPagerAdapter, then keeps a row
 * of indicator images in step with the selected page through a page-change listener. HELP_IMAGES
 * and INDICATORS pair by index, so both arrays must keep the same length.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ZenlaVan.BLE.iReemo2_TVBOX.R;

/**
 * Help screen: four help pictures in a pager, with a mark for the page shown.
 */
public class UISettingHelp extends Activity {

	final int[] HELP_IMAGES = { R.drawable.help_img_0, R.drawable.help_img_1, R.drawable.help_img_2, R.drawable.help_img_3 };
	final int[] INDICATORS = { R.id.iv_indicator_00, R.id.iv_indicator_01, R.id.iv_indicator_02, R.id.iv_indicator_03 };

	RMViewPager mPager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_help);

		View[] pages = new View[HELP_IMAGES.length];
		for (int i = 0; i < pages.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setImageResource(HELP_IMAGES[i]);
			pages[i] = iv;
		}
		RMViewPagerAdapter adapter = new RMViewPagerAdapter();
		adapter.addAllViews(pages);

		mPager = (RMViewPager) findViewById(R.id.vp_help);
		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}
		});
		// Nothing selects page 0 through the listener, so its mark is set directly.
		showIndicator(0);
	}

	/**
	 * Gives indicator_01 to the shown page and indicator_02 to the rest; a page outside 0 to 3
	 * leaves every mark as indicator_02.
	 */
	void showIndicator(int page) {
		for (int i = 0; i < INDICATORS.length; i++) {
			((ImageView) findViewById(INDICATORS[i])).setImageResource((i == page) ? R.drawable.indicator_01 : R.drawable.indicator_02);
		}
	}
}
