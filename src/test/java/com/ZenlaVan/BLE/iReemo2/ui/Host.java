/*
 * Sets up the simulated phone and controls time for the UI tests. start configures features and
 * sensors, and launch opens UIMain. idle runs the main looper's due tasks, and waitUntil
 * alternates real sleeps with looper runs. stopDongle ends the manager's threads between tests.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.ZenlaVan.BLE.iReemo2.BLEDongleManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The phone the app runs on, under Robolectric: its features are set before the app starts, so
 * tests that use it run with @LazyApplication(ON).
 */
public class Host {

	/** Makes the device (BLE, Bluetooth on or off, a rotation-vector sensor), then starts THLApp. */
	public static THLApp start(boolean ble, boolean bluetoothOn, boolean rotationSensor) {
		// Writes into Robolectric's static feature list directly, before getApplication creates
		// THLApp, so the app finds BLE present or absent from its first start.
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

	/** The last UIMain launched, to turn the phone. */
	public static ActivityController<UIMain> main;

	/** Launches UIMain as the launcher does and runs past the splash. */
	public static UIMain launch(Intent extras) {
		Context app = RuntimeEnvironment.getApplication();
		// Uses the launcher intent, so UIMain starts as the launcher entry with any extras merged
		// in.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (null != extras) {
			launch.putExtras(extras);
		}
		main = Robolectric.buildActivity(UIMain.class, launch).setup();
		idle(2500);
		return main.get();
	}

	/**
	 * Disconnects the dongle and waits for the manager's threads to end, so that none of them
	 * reaches into the next test. A reconnect thread ends within its 2 s sleep.
	 */
	public static void stopDongle() throws InterruptedException {
		THLApp.getDongleManager().disconnectBLEDongle();
		// Finds threads by their stacks: any frame in BLEDongleManager or one of its nested
		// classes (its name plus '$') marks the thread. The break makes each marked thread get
		// joined only once rather than once per frame.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement e : t.getValue()) {
				if (e.getClassName().startsWith(BLEDongleManager.class.getName())) {
					t.getKey().join(5000);
					break;
				}
			}
		}
	}

	public static void idle(long ms) {
		// Runs main-looper tasks that fall due within ms of simulated time; 0 runs only those
		// already due.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper while background threads (reconnect, key loop, OAD timer) work. */
	public static boolean waitUntil(BooleanSupplier done, long ms) throws InterruptedException {
		// Polls every 20 ms of real time; the condition is checked again after the loop, so a
		// condition met on the last pass still counts.
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			idle(0);
		}
		return done.getAsBoolean();
	}
}
