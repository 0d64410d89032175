package com.ZenlaVan.BLE.iReemo2.ui;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/**
 * The phone the app runs on, under Robolectric: its features are set before the app starts, so
 * tests that use it run with @LazyApplication(ON).
 */
public class Host {

	/** Makes the device (BLE, Bluetooth on or off, a rotation-vector sensor), then starts THLApp. */
	public static THLApp start(boolean ble, boolean bluetoothOn, boolean rotationSensor) {
		Map<String, Boolean> features = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "systemFeatureList");
		features.put(PackageManager.FEATURE_BLUETOOTH_LE, ble);
		THLApp app = (THLApp) RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		if (rotationSensor) {
			SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
			shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		}
		return app;
	}

	/** Launches UIMain as the launcher does and runs past the splash. */
	public static UIMain launch(Intent extras) {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (null != extras) {
			launch.putExtras(extras);
		}
		ActivityController<UIMain> ctl = Robolectric.buildActivity(UIMain.class, launch).setup();
		idle(2500);
		return ctl.get();
	}

	public static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}
}
