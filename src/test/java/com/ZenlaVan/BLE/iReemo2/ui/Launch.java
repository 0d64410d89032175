/*
 * Renders the main screen once for a person to look at rather than asserting anything. The app
 * starts as it does in the tests, and UIMain launches. Three printed lines report the splash, the
 * current page, and the link button's drawable and link state. The decor view is then drawn into a
 * bitmap and written out as a PNG.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ZenlaVan.BLE.iReemo2_TVBOX.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.FileOutputStream;

/**
 * Starts the app on a Robolectric phone (BLE, Bluetooth on, a rotation-vector sensor), prints what
 * the main screen shows and saves it as target/ui_main.png. Not part of the test run: the README
 * says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		THLApp app = Host.start(true, true, true);
		UIMain main = Host.launch(null);
		View link = main.mViews[0].findViewById(R.id.remote_bt);
		String page = (0 == UIMain.mPager.getCurrentItem()) ? "remote" : "touchpad";
		System.out.println("splash shown: " + (View.VISIBLE == main.findViewById(R.id.ll_logo).getVisibility()));
		System.out.println("page: " + page + " (of " + UIMain.mPager.getAdapter().getCount() + ")");
		// getCreatedFromResId gives the drawable resource the background was loaded from, so this
		// line names the image the link button shows.
		System.out.println("link button: " + app.getResources().getResourceEntryName(shadowOf(link.getBackground()).getCreatedFromResId())
				+ (THLApp.getDongleManager().isBLEDongleConnected() ? " (connected)" : " (not connected)"));
		View root = main.getWindow().getDecorView();
		// Native graphics mode, set in the class annotation, is what makes draw paint real pixels.
		// createBitmap throws if the decor view has zero width or height.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is relative to the working directory, and the target folder must already exist,
		// or the stream throws.
		try (FileOutputStream out = new FileOutputStream("target/ui_main.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: target/ui_main.png (" + root.getWidth() + "x" + root.getHeight() + ")");
	}
}
