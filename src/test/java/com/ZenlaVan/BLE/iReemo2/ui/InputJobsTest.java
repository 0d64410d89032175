/*
 * Drives UIMain on a Robolectric device against the simulated dongle and checks the bytes that
 * reach it. Each test calls connected first, which starts the app, powers a dongle at ADDR and
 * launches UIMain already linked to it. The test then feeds the activity synthetic touches,
 * rotation-vector events, configuration changes and Back presses. The dongle collects key and
 * mouse reports in its own lists, and keys and mouse drain them through received, so each
 * assertion sees only what arrived since the previous one and any stray extra report fails it.
 * After every test, disconnect stops the dongle.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.ZenlaVan.BLE.iReemo2.THLConfig;
import com.ZenlaVan.BLE.iReemo2_TVBOX.R;

import dongle.Dongle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The input jobs, from touches on UIMain's pages to the reports the dongle receives. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InputJobsTest {
	static final String ADDR = "00:11:22:33:44:55";
	Dongle dongle;
	UIMain main;

	/**
	 * The Host.start flags are, in order, BLE present, Bluetooth on and whether a rotation-vector
	 * sensor exists. The dongle and the saved address must be in place before launch, because the
	 * assertion right after launch expects the link to be up already.
	 */
	UIMain connected(boolean rotationSensor) {
		THLApp app = Host.start(true, true, rotationSensor);
		dongle = new Dongle(ADDR, THLApp.Config.thlBLENames[0]);
		dongle.fwMinor = 5;
		THLApp.Config.DongleAddress = ADDR;
		main = Host.launch(null);
		assertTrue(THLApp.getDongleManager().isBLEDongleConnected());
		return main;
	}

	@After
	public void disconnect() throws InterruptedException {
		Host.stopDongle();
	}

	/**
	 * Builds one event with a pointer for each x,y pair, with ids 0 to n-1, and dispatches it
	 * straight to v, so the coordinates are in v's own frame. An odd trailing value is dropped by
	 * the integer division. Down time and event time are both now, so every call makes a fresh
	 * event rather than continuing one gesture's clock.
	 */
	static void touch(View v, int action, float... xy) {
		long now = SystemClock.uptimeMillis();
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// After the pointers come meta state and button state 0, x and y precision 1, then device
		// id, edge flags, source and flags, all 0.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Host.idle(0) runs after the release so that work posted by the tap is done before the caller
	 * reads reports.
	 */
	static void tap(View v) {
		touch(v, ACTION_DOWN, 5, 5);
		touch(v, ACTION_UP, 5, 5);
		Host.idle(0);
	}

	/** Waits for n reports, then gives all that came (their first bytes, in hex) and forgets them. */
	static List<String> received(List<byte[]> reports, int n, int bytes) throws InterruptedException {
		// The 100 ms sleep after the wait lets reports beyond n arrive, and the returned list
		// holds every report, not just n, so extras fail the caller's assertion. With n = 0 the
		// wait passes at once and only the sleep matters; this is how a test checks that nothing
		// followed.
		Host.waitUntil(() -> reports.size() >= n, 3000);
		Thread.sleep(100);
		List<String> out = new ArrayList<String>();
		// Iterating a Collections.synchronizedList needs its lock held. Holding the lock through
		// the clear also keeps a report that lands mid-copy from being cleared unseen.
		synchronized (reports) {
			for (byte[] r : reports) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < bytes; i++) {
					// The & 0xFF stops a negative byte from widening: 0xdc gives "dc", not
					// "ffffffdc". A report shorter than bytes throws here.
					sb.append(i == 0 ? "" : ",").append(Integer.toHexString(r[i] & 0xFF));
				}
				out.add(sb.toString());
			}
			reports.clear();
		}
		return out;
	}

	List<String> keys(int n) throws InterruptedException {
		return received(dongle.keyReports, n, 2);
	}

	List<String> mouse(int n) throws InterruptedException {
		return received(dongle.mouseReports, n, 4);
	}

	@Test
	public void remotePageKeys() throws Exception {
		// Index 0 of mViews is the remote page; the page test below shows item 0 of the pager
		// showing it.
		View remote = connected(true).mViews[0];
		tap(remote.findViewById(R.id.remote_copy));
		// A tap here yields three key reports: the key, then two all-zero ones.
		assertEquals(asList("1,6", "0,0", "0,0"), keys(3));
		tap(remote.findViewById(R.id.remote_volup));
		assertEquals(asList("0,80", "0,0", "0,0"), keys(3));

		// Held: the key repeats after 800 ms, again 500 ms later, then every 200 ms.
		View up = remote.findViewById(R.id.remote_up);
		touch(up, ACTION_DOWN, 5, 5);
		// Within the 1600 ms held, repeats come at 800, 1300 and 1500 ms, and the next would be at
		// 1700. With the first press that makes four press/release pairs, plus the final all-zero
		// report, nine in all.
		Host.idle(1600);
		touch(up, ACTION_UP, 5, 5);
		assertEquals(asList("0,52", "0,0", "0,52", "0,0", "0,52", "0,0", "0,52", "0,0", "0,0"), keys(9));

		// A finger that drifts 20 px away sends no key.
		View ok = remote.findViewById(R.id.remote_ok);
		// Down at x 5 and up at x 30 are 25 px apart, and only the two all-zero reports come.
		touch(ok, ACTION_DOWN, 5, 5);
		touch(ok, ACTION_MOVE, 30, 5);
		touch(ok, ACTION_UP, 30, 5);
		Host.idle(1000);
		assertEquals(asList("0,0", "0,0"), keys(2));

		tap(remote.findViewById(R.id.remote_home));
		// Home gives two keys that share the first byte 4, each released under it, then an
		// all-zero report.
		assertEquals(asList("4,2b", "4,0", "4,29", "4,0", "0,0"), keys(5));
	}

	/** The phone turned x degrees about its x axis and z degrees about its z axis. */
	void turn(float x, float z) {
		SensorManager sm = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		Sensor rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		// A rotation vector's first three values are the rotation axis times sin(angle/2). So when
		// one of x and z is zero, this is a turn of that many degrees about that axis: turn(0, 10)
		// gives {0, 0, sin 5°}, about {0, 0, 0.0872}.
		float[] v = { (float) Math.sin(Math.toRadians(x) / 2), 0, (float) Math.sin(Math.toRadians(z) / 2) };
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rv, v).build());
	}

	@Test
	public void airMouse() throws Exception {
		View key = connected(true).mViews[0].findViewById(R.id.remote_airmouse);
		touch(key, ACTION_DOWN, 5, 5);
		Thread.sleep(400);
		// Only the change between two turns yields movement: 10 then 12.03 degrees gives one
		// report whose x byte is 0xdc, that is 220 - 256 = -36.
		turn(0, 10);
		turn(0, 12.03f);
		assertEquals(asList("0,dc,0,0"), mouse(1));   // 2.03 degrees of yaw: 36 counts to the left
		turn(10, 0);
		turn(11.03f, 0);
		// 0xee is 238 - 256 = -18 in the y byte.
		assertEquals(asList("0,0,ee,0"), mouse(1)); // 1.03 degrees of pitch: 18 counts up
		touch(key, ACTION_UP, 5, 5);
		// Once the key is released no mouse report may come; mouse(0) returns after its 100 ms
		// sleep.
		assertEquals(asList(), mouse(0));

		// Turned 180 degrees with the headset in: y is inverted.
		THLApp.Config.isHeadSetPlugged = true;
		THLApp.Config.isRot180Degree = true;
		touch(key, ACTION_DOWN, 5, 5);
		Thread.sleep(400);
		turn(10, 0);
		turn(11.03f, 0);
		// The same 1.03-degree pitch now gives 0x12, +18, the opposite sign to the 0xee above.
		assertEquals(asList("0,0,12,0"), mouse(1));
		touch(key, ACTION_UP, 5, 5);

		// A short tap clicks.
		tap(key);
		assertEquals(asList("1,0,0,0", "0,0,0,0"), mouse(2));
	}

	@Test
	public void noGyroSensor() {
		connected(false);
		// Launched without a rotation-vector sensor, the app shows this alert.
		assertEquals("Sensor(Gyro) not found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void touchpad() throws Exception {
		View page = connected(true).mViews[1];
		View pad = page.findViewById(R.id.tp_touchpad);
		touch(pad, ACTION_DOWN, 100, 100);
		touch(pad, ACTION_MOVE, 108, 95);
		Thread.sleep(200);
		touch(pad, ACTION_UP, 108, 95);
		// Down at (100,100) and a move to (108,95) give dx 8 and dy -5, and -5 as a byte is 0xfb.
		assertEquals(asList("0,8,fb,0"), mouse(1));

		touch(pad, ACTION_DOWN, 50, 50);
		// Down and up only 2 and 1 px apart count as a tap: a report with first byte 1, then all
		// zeros.
		touch(pad, ACTION_UP, 52, 51);
		assertEquals(asList("1,0,0,0", "0,0,0,0"), mouse(2));

		// Two fingers: one step per move, down is +1 with SAME_AS_HAND; resting fingers do not scroll.
		for (THLConfig.ScrollDir dir : THLConfig.ScrollDir.values()) {
			THLApp.Config.scrollDir = dir;
			touch(pad, ACTION_DOWN, 100, 100);
			// ACTION_POINTER_DOWN with index 1 in the pointer-index bits: the second finger lands
			// while the first stays.
			touch(pad, ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 100);
			// The fingers go 30 px down, then back up, with 60 ms between moves. Each move gives
			// one report whose fourth byte is 1 or 0xff (-1), and the opening move to y 100
			// matches where the fingers already rest.
			for (int y : new int[] { 100, 130, 100 }) {
				Thread.sleep(60);
				touch(pad, ACTION_MOVE, 100, y, 150, y);
			}
			touch(pad, ACTION_UP, 100, 100);
			// The sign of each step flips with scrollDir, which is read each pass, so every value
			// of the enum is covered.
			String down = (THLConfig.ScrollDir.SAME_AS_HAND == dir) ? "0,0,0,1" : "0,0,0,ff";
			String up = (THLConfig.ScrollDir.SAME_AS_HAND == dir) ? "0,0,0,ff" : "0,0,0,1";
			assertEquals(asList(down, up), mouse(2));
		}

		// These buttons report on press and again on release, not on tap: left sets the first byte
		// to 1, right to 2.
		for (int id : new int[] { R.id.tp_lbutton, R.id.tp_rbutton }) {
			View b = page.findViewById(id);
			touch(b, ACTION_DOWN, 5, 5);
			assertEquals(asList(R.id.tp_lbutton == id ? "1,0,0,0" : "2,0,0,0"), mouse(1));
			touch(b, ACTION_UP, 5, 5);
			assertEquals(asList("0,0,0,0"), mouse(1));
		}
	}

	void rotate(String orientation) {
		// setQualifiers changes only the resources. The activity learns of the change through
		// configurationChange, and idle(100) lets its relayout run.
		RuntimeEnvironment.setQualifiers(orientation);
		Host.main.configurationChange();
		Host.idle(100);
	}

	@Test
	public void keyboardPanel() throws Exception {
		connected(true);
		rotate("land");
		PageKeyboard kb = main.mPageKeyboard;
		// Pager pages 0, 1 and 2 are en, num and sym, as the page keys below show. Head 0 holds
		// the F keys and head 1 holds the control keys.
		View en = kb.mViewKB[0], num = kb.mViewKB[1], sym = kb.mViewKB[2], fHead = kb.mHeadViewKB[0], ctrlHead = kb.mHeadViewKB[1];
		assertTrue(en.isShown());
		tap(en.findViewById(R.id.key_a));
		assertEquals(asList("0,4", "0,0", "0,0"), keys(3));

		// Ctrl, Alt and Shift latch on a tap: the next letter carries first byte 7, and the
		// release keeps it until the same three taps clear it again.
		for (int id : new int[] { R.id.key_ctrl, R.id.key_alt, R.id.key_shift }) {
			tap(ctrlHead.findViewById(id));
		}
		tap(en.findViewById(R.id.key_a));
		assertEquals(asList("7,4", "0,0", "7,0"), keys(3));
		for (int id : new int[] { R.id.key_ctrl, R.id.key_alt, R.id.key_shift }) {
			tap(ctrlHead.findViewById(id));
		}

		// Caps lock pressed once: on for one letter.
		View caps = en.findViewById(R.id.key_capslock);
		// One caps tap: the eight reports include the caps key's own, 0x39, before and after the
		// letter b.
		tap(caps);
		tap(en.findViewById(R.id.key_b));
		assertEquals(asList("0,0", "0,39", "0,0", "0,5", "0,0", "0,39", "0,0", "0,0"), keys(8));
		// The pause separates the single press above from the pair that follows.
		Thread.sleep(400);
		// Pressed twice: it stays on.
		tap(caps);
		tap(caps);
		tap(en.findViewById(R.id.key_c));
		tap(en.findViewById(R.id.key_d));
		assertEquals(asList("0,0", "0,39", "0,0", "0,0", "0,6", "0,0", "0,0", "0,7", "0,0", "0,0"), keys(10));

		// The page keys, a shifted symbol and an emoticon.
		tap(en.findViewById(R.id.key_number));
		assertEquals(1, kb.mPager.getCurrentItem());
		tap(num.findViewById(R.id.key_at));
		tap(num.findViewById(R.id.key_symbol));
		assertEquals(2, kb.mPager.getCurrentItem());
		tap(sym.findViewById(R.id.key_smile));
		tap(sym.findViewById(R.id.key_abc));
		assertEquals(0, kb.mPager.getCurrentItem());
		assertEquals(asList("0,0", "2,1f", "0,0", "0,0", "0,0", "0,0", "2,23", "0,0", "2,2d", "0,0", "2,23", "0,0", "0,0"), keys(13));

		// F keys, the head switch and Tab.
		tap(fHead.findViewById(R.id.key_f5));
		assertEquals(asList("0,3e", "0,0", "0,0"), keys(3));
		// btn_switch moves the head pager to the control head, and btn_f1tof12 moves it back to 0.
		tap(fHead.findViewById(R.id.btn_switch));
		assertEquals(1, kb.mHeadPager.getCurrentItem());
		tap(ctrlHead.findViewById(R.id.key_tab));
		assertEquals(asList("0,2b", "0,0", "0,0"), keys(3));
		tap(ctrlHead.findViewById(R.id.btn_f1tof12));
		assertEquals(0, kb.mHeadPager.getCurrentItem());

		// The lock box fixes the orientation, in both heads.
		tap(fHead.findViewById(R.id.btn_lock));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, main.getRequestedOrientation());
		assertTrue(((CheckBox) ctrlHead.findViewById(R.id.btn_lock)).isChecked());
		tap(ctrlHead.findViewById(R.id.btn_lock));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, main.getRequestedOrientation());
		assertFalse(((CheckBox) fHead.findViewById(R.id.btn_lock)).isChecked());
	}

	void back() {
		// Back is sent as a full press, down and then up.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void pageSwitchesRotationAndExit() {
		connected(true);
		// The sensor is on only while the remote page is shown and the activity is resumed.
		assertTrue(main.mPageRemote.mSensorEnabled);
		main.mViews[0].findViewById(R.id.remote_switch).performClick();
		assertEquals(1, UIMain.mPager.getCurrentItem());
		assertFalse(main.mPageRemote.mSensorEnabled);
		main.mViews[1].findViewById(R.id.header_btn_switch).performClick();
		assertEquals(0, UIMain.mPager.getCurrentItem());
		assertTrue(main.mPageRemote.mSensorEnabled);
		Host.main.pause();
		assertFalse(main.mPageRemote.mSensorEnabled);
		Host.main.resume();
		assertTrue(main.mPageRemote.mSensorEnabled);

		rotate("land");
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_keyboard).getVisibility());
		rotate("port");
		assertEquals(View.GONE, main.findViewById(R.id.ll_keyboard).getVisibility());

		// The first Back only warns, with a toast. The second finishes the activity and drops the
		// dongle link.
		back();
		assertEquals("Press Back again to exit.", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
		assertFalse(THLApp.getDongleManager().isBLEDongleConnected());
	}
}
