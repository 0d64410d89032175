/*
 * Launches UIMain through Host under different device set-ups and checks what the user meets
 * first. That covers the screen state after start-up, the activities that the remote page and
 * touchpad header buttons start, the dialog shown when BLE is missing, and the enable request when
 * Bluetooth is off. The flags of Host.start are BLE present, Bluetooth on and a rotation-vector
 * sensor, and each test sets them before Host.launch.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZenlaVan.BLE.iReemo2_TVBOX.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: splash, the remote page, the screens its buttons open, and the Bluetooth checks. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {

	@Test
	public void splashThenRemotePage() {
		Host.start(true, true, true);
		UIMain main = Host.launch(null);
		assertEquals(View.GONE, main.findViewById(R.id.ll_logo).getVisibility());
		assertEquals(0, UIMain.mPager.getCurrentItem());
		assertEquals(2, UIMain.mPager.getAdapter().getCount());
		assertTrue(main.mViews[0].isShown());
		assertEquals(View.GONE, main.findViewById(R.id.ll_keyboard).getVisibility());
	}

	/**
	 * Clicks the button and takes the intent it started from the shadow's queue. It checks that
	 * intent's target class, then builds the activity from that same intent, so the returned
	 * screen gets whatever extras the app put in it.
	 */
	Activity open(UIMain main, View parent, int buttonId, Class<? extends Activity> expected) {
		parent.findViewById(buttonId).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	@Test
	public void buttonsOpenDeviceListUpgradeAndHelp() {
		Host.start(true, true, true);
		UIMain main = Host.launch(null);
		// The remote page and the touchpad header each have their own link and info buttons, so
		// both routes to each screen are checked.
		View remote = main.mViews[0], touchpad = main.mViews[1];
		assertNotNull(open(main, remote, R.id.remote_bt, UIBLEList.class).findViewById(R.id.bl_list));
		assertNotNull(open(main, touchpad, R.id.header_btn_bt_link, UIBLEList.class).findViewById(R.id.bl_list));
		Activity up = open(main, touchpad, R.id.header_btn_fw_upgrate, UIFWUpgrade.class);
		assertEquals("Upgrade", ((TextView) up.findViewById(R.id.header_title)).getText().toString());
		assertNotNull(open(main, remote, R.id.remote_info, UISettingHelp.class).findViewById(R.id.vp_help));
		UISettingHelp help = (UISettingHelp) open(main, touchpad, R.id.header_btn_info, UISettingHelp.class);
		// After moving to help page 2, the third dot uses indicator_01 and the first uses
		// indicator_02.
		help.mPager.setCurrentItem(2);
		assertEquals(R.drawable.indicator_01, shadowOf(((ImageView) help.findViewById(R.id.iv_indicator_02)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.indicator_02, shadowOf(((ImageView) help.findViewById(R.id.iv_indicator_00)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void withoutBleTheNotSupportedDialog() {
		THLApp app = Host.start(false, true, true);
		Host.launch(null);
		// getLatestDialog gives the last dialog shown during launch, which is expected to be the
		// one naming the missing BLE support.
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.ble_not_supported), shadowOf(dlg).getMessage().toString());
	}

	@Test
	public void bluetoothOffAsksToEnableThenOpensDeviceList() {
		Host.start(true, false, true);
		UIMain main = Host.launch(null);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// The adapter is switched on in the shadow before the result arrives. The app therefore
		// finds Bluetooth enabled when it handles RESULT_OK and moves on to the device list.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(UIBLEList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
