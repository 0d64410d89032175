/*
 * Holds process-wide state in static fields that other classes read through the getters: the
 * loaded config, the BLE dongle manager, the activity in front, screen scale ratios, and the tone
 * and vibration helpers. The constructor publishes the instance and onCreate fills in the rest, so
 * the getters and the force helpers return useful values only after onCreate has run. onCreate
 * sets Config.hasBLE from the API level and the BLE system feature. It builds the dongle manager
 * only when that flag is true, which is why callers test hasBLE before using it.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ZenlaVan.BLE.ScanService;
import com.ZenlaVan.BLE.iReemo2.BLEDongleManager;
import com.ZenlaVan.BLE.iReemo2.THLConfig;
import com.ZenlaVan.Util.THLLog;
import com.ZenlaVan.Util.Util;

public class THLApp extends Application {

	/**
	 * Message codes in the 10000 range. UIBLEList hands its handler to the dongle manager and
	 * matches MSG_DONGLE_CONNECTED_FINISH there.
	 */
	public static final int MSG_DONGLE_CONNECTED_FINISH = 10000;
	public static final int MSG_DONGLE_DISCONNECTED = 10001;
	public static final int MSG_DONGLE_RECONNECTING = 10002;

	// -------------------------------------------------------------------------------
	static THLApp App = null;
	/**
	 * Design size that the screen is scaled from. Each ratio is real pixels over these values; a
	 * 1080-pixel-wide screen gives 1080 / 640 = 1.6875.
	 */
	public static int virtualWidth = 640, virtualHeight = 1356;
	public static float widthRatio = 0.0f, heightRatio = 0.0f;
	static ToneGenerator mBeepTone = null;
	static Vibrator mVibrate = null;

	public static THLConfig Config = null;
	public static BLEDongleManager DongleMgr = null;
	public static Activity TopActivity = null;
	public static boolean shouldAlertOS = true, isPause = false, isAppclose = false;
	public static String DeviceName = "";

	public THLApp() {
		// Set in the constructor, so getApp is non-null even before onCreate.
		App = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Config = new THLConfig(this);
		Config.loadSettings();
		// forceBeep and forceVibrate use these two objects, which exist only from this point on.
		mBeepTone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		mVibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		widthRatio = (float) metrics.widthPixels / virtualWidth;
		heightRatio = (float) metrics.heightPixels / virtualHeight;
		Util.realWidth = metrics.widthPixels;

		THLLog.SHOW_DEBUG = false;

		// The BLE APIs need API level 18 (JELLY_BEAN_MR2). Older devices get hasBLE false and no
		// manager.
		if (android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 <= android.os.Build.VERSION.SDK_INT) {
			PackageManager pm = getPackageManager();
			Config.hasBLE = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
			if (Config.hasBLE) {
				DongleMgr = new BLEDongleManager();
			}
		} else {
			Config.hasBLE = false;
		}
	}

	@Override
	public void onTerminate() {
		Config.saveSettings();
		super.onTerminate();
	}

	public static THLApp getApp() {
		return App;
	}

	public static THLConfig getConfig() {
		return Config;
	}

	public static BLEDongleManager getDongleManager() {
		return DongleMgr;
	}

	public static void beep() {
		// intentionally does nothing; use forceBeep().
	}

	public static void forceBeep() {
		mBeepTone.startTone(ToneGenerator.TONE_PROP_BEEP);
	}

	public static void vibrate(long milliseconds) {
		// intentionally does nothing; use forceVibrate().
	}

	public static void forceVibrate(long milliseconds) {
		mVibrate.vibrate(milliseconds);
	}

	/**
	 * Starts or stops ScanService, and does nothing when BLE is absent.
	 */
	public void enableAutoStartApp(boolean enable) {
		if (Config.hasBLE) {
			if (enable) {
				startService(new Intent(this, ScanService.class));
			} else {
				stopService(new Intent(this, ScanService.class));
			}
		}
	}

	public static void rotateActivity() {
		if (null != TopActivity) {
			// Reverse portrait is chosen only when the headset, laser point and 180-degree
			// rotation flags are all set. UIBLEList.onResume applies the same rule.
			if (Config.isHeadSetPlugged && Config.enableLaserPoint && Config.isRot180Degree) {
				TopActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else {
				TopActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	// -------------------------------------------------------------------------------
	public int FW_ver = 0, FW_data_len = 0;
	public char FW_type = 0x20;
	public String Dongle_FW_ver = "0.0";
	public String Current_FW_ver = "1.5";

	/** A "major.minor" firmware version as one number, each field read whole: 1.10 is above 1.9. */
	public static int fwVersion(String ver) {
		// The dot is escaped because split takes a regex. "1.10" gives 1 * 256 + 10 = 266 and
		// "1.9" gives 265. A string without a dot makes f[1] throw ArrayIndexOutOfBoundsException.
		String[] f = ver.split("\\.");
		return Integer.parseInt(f[0]) * 256 + Integer.parseInt(f[1]);
	}
}
