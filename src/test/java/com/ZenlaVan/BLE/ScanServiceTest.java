/*
 * Drives ScanService on Robolectric's clock. Each scan() makes a Dongle advertise and then runs
 * one scan window and pause, and each check reads the latest AlertDialog. Whether a prompt appears
 * depends on the app's process importance, the pause flag, the auto-start setting, the device name
 * and the signal strength. A positive answer hands the chosen address to UIMain, which then
 * connects.
 */
package com.ZenlaVan.BLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.ZenlaVan.BLE.iReemo2.THLConfig;
import com.ZenlaVan.BLE.iReemo2.ui.Host;
import com.ZenlaVan.BLE.iReemo2.ui.THLApp;
import com.ZenlaVan.BLE.iReemo2.ui.UIMain;

import dongle.Dongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** The auto-start prompt: ScanService's scan cycle, RSSI average and system alert. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScanServiceTest {
	static final String ADDR = "00:11:22:33:44:55";
	/** The device name ScanService looks for. */
	String NAME;
	THLApp app;
	Dongle tvbox;

	@Before
	public void phone() {
		app = Host.start(true, true, true);
		NAME = new ScanService().App_Name;
		tvbox = new Dongle(ADDR, NAME);
		// Firmware 1.5 is not older than the app's, so the connect made through UIMain asks for no
		// upgrade.
		tvbox.fwMinor = 5;
	}

	@After
	public void disconnect() throws InterruptedException {
		Host.stopDongle();
	}

	/** The app's process, in front (100) or behind (400). */
	void appImportance(int importance) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		info.importance = importance;
		// The shadow ActivityManager then reports this entry alone.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
	}

	/** One 180 ms scan, during which the dongle advertises `times` times, then the 80 ms pause. */
	static void scan(Dongle dongle, int times, int rssi) {
		for (int i = 0; i < times; i++) {
			dongle.advertise(rssi);
		}
		// Advertising first puts the readings inside the 180 ms window that the looper then runs.
		Host.idle(180);
		Host.idle(80);
	}

	ScanService startService() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ScanService.class.getName(), started.getComponent().getClassName());
		// Runs create and then onStartCommand with flags 0 and start id 1; idle(0) runs whatever
		// they posted that is already due.
		ScanService service = Robolectric.buildService(ScanService.class, started).create().startCommand(0, 1).get();
		Host.idle(0);
		return service;
	}

	@Test
	public void promptStartsTheAppWhichConnects() {
		// The setting is written and then reread, because it is read through THLApp.Config.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(THLConfig.TAG_SETTING_AUTO_START_APP, true).commit();
		THLApp.Config.loadSettings();
		Host.launch(null);
		// While the app is in front there is no scan.
		appImportance(100);
		ScanService service = startService();
		scan(tvbox, 6, -50);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Behind: the next cycle scans.
		appImportance(400);
		// One full 260 ms cycle passes, so the next cycle starts with the app already behind.
		Host.idle(260);
		scan(tvbox, 6, -50);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Start " + NAME, shadowOf(prompt).getTitle().toString());
		// The system-alert window type lets a service show the prompt over whatever app is in
		// front.
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, prompt.getWindow().getAttributes().type);

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		Intent launch = shadowOf(service).getNextStartedActivity();
		assertEquals(UIMain.class.getName(), launch.getComponent().getClassName());
		assertEquals(ADDR, launch.getStringExtra("IREEMO2_MAC_ADDR"));
		// Building UIMain from the service's intent makes it connect to the address in the extra.
		Robolectric.buildActivity(UIMain.class, launch).setup();
		Host.idle(0);
		assertTrue(THLApp.getDongleManager().isBLEDongleConnected());
		assertEquals(ADDR, THLApp.getDongleManager().getBLEDongleAddress());
	}

	@Test
	public void onlyTheNamedDeviceNearEnoughAndCancelsFiveQuietMinutes() {
		appImportance(400);
		app.enableAutoStartApp(true);
		startService();
		// This dongle advertises one of the app's BLE names, not NAME, so it gets no prompt even
		// at -40 dBm.
		scan(new Dongle("00:11:22:33:44:66", THLApp.Config.thlBLENames[0]), 6, -40);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Five readings averaging below -55 dBm are not near enough.
		scan(tvbox, 6, -70);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Nor is any device while the app is paused.
		THLApp.isPause = true;
		scan(tvbox, 6, -50);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		THLApp.isPause = false;
		scan(tvbox, 6, -50);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Start " + NAME, shadowOf(prompt).getTitle().toString());

		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(0);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Whole 260 ms cycles, so that the next advertisements fall in a scan.
		Host.idle(1115 * 260);
		scan(tvbox, 6, -50);
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
		Host.idle(39 * 260);
		scan(tvbox, 6, -50);
		assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aNearBoxIsOfferedWhileAFarBoxOfThatNameIsHeard() {
		appImportance(400);
		app.enableAutoStartApp(true);
		ScanService service = startService();
		scan(tvbox, 6, -75);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		String near = "00:11:22:33:44:77";
		// At -48 the new box is near, while the far one at -75 was not, so the prompt offers the
		// near box's address.
		scan(new Dongle(near, NAME), 6, -48);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		assertEquals(near, shadowOf(service).getNextStartedActivity().getStringExtra("IREEMO2_MAC_ADDR"));
	}
}
