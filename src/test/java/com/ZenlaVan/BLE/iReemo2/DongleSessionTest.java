/*
 * Connects the manager to a Dongle through Robolectric's Bluetooth shadows and checks what the
 * session yields: firmware fields on THLApp, the saved address, the handler's message codes, the
 * optional challenge and the HID reports. Report checks poll in real time because the manager
 * delivers them off the main looper.
 */
package com.ZenlaVan.BLE.iReemo2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ZenlaVan.BLE.iReemo2.ui.Host;
import com.ZenlaVan.BLE.iReemo2.ui.THLApp;

import dongle.Dongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

/** The dongle session: connect, services, firmware info, the challenge, and the report queues. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DongleSessionTest {
	static final String ADDR = "00:11:22:33:44:55";
	THLApp app;
	BLEDongleManager mgr;
	Dongle dongle;
	List<Integer> messages = new ArrayList<Integer>();

	@Before
	public void dongleNearby() {
		app = Host.start(true, true, false);
		dongle = new Dongle(ADDR, THLApp.Config.thlBLENames[0]);
		mgr = THLApp.getDongleManager();
		// Records every message code the manager sends, in order, on the main looper.
		mgr.setHandler(new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)));
	}

	@After
	public void disconnect() throws InterruptedException {
		Host.stopDongle();
	}

	void connect() {
		mgr.connectBLEDongle(ADDR, 1);
		// idle(0) runs the connect's posted callbacks, so the session is set up when connect()
		// returns.
		Host.idle(0);
	}

	/** Waits for the loop thread to hand the queued reports to the dongle. */
	static void waitFor(List<byte[]> received, int count) throws InterruptedException {
		// Polls for up to 200 × 10 ms = 2 s and then requires the exact count, so surplus reports
		// fail too.
		for (int i = 0; i < 200 && received.size() < count; i++) {
			Thread.sleep(10);
		}
		assertEquals(count, received.size());
	}

	@Test
	public void sessionGivesFirmwareInfoSavesAddressAndCarriesReports() throws Exception {
		connect();
		assertTrue(mgr.isBLEDongleConnected());
		assertEquals("1.4", app.Dongle_FW_ver);
		assertEquals('A', app.FW_type);
		assertEquals(2, app.FW_ver);
		assertEquals(0x4000, app.FW_data_len);
		// The app's firmware 1.5 is newer than the dongle's 1.4: the upgrade prompt is asked for.
		assertTrue(messages.contains(1000));
		assertTrue(messages.contains(THLApp.MSG_DONGLE_CONNECTED_FINISH));
		assertEquals(ADDR, PreferenceManager.getDefaultSharedPreferences(app).getString(THLConfig.TAG_DONGLE_ADDR, ""));
		// With no challenge configured, no auth messages pass; the two tests below each turn one
		// on.
		assertEquals(0, dongle.authMessages.size());

		mgr.cmdKey((byte) 0x02, (byte) 0x04);
		mgr.cmdKey((byte) 0x00, (byte) 0x00);
		mgr.cmdMediaKey(new byte[] { 0, (byte) 0xE9, 0 });
		mgr.cmdMouseMove((byte) 5, (byte) -3, (byte) 0);
		waitFor(dongle.keyReports, 4);
		assertArrayEquals(new byte[] { 2, 4, 0 }, dongle.keyReports.get(0));
		assertArrayEquals(new byte[] { 0, 0, 0 }, dongle.keyReports.get(1));
		// The media report is passed on as given and followed by its own all-zero release; a
		// keyboard report carries the modifier, the key and a zero.
		assertArrayEquals(new byte[] { 0, (byte) 0xE9, 0 }, dongle.keyReports.get(2));
		assertArrayEquals(new byte[] { 0, 0, 0 }, dongle.keyReports.get(3));
		waitFor(dongle.mouseReports, 1);
		// A mouse report is ordered button, dX, dY, wheel.
		assertArrayEquals(new byte[] { 0, 5, -3, 0 }, dongle.mouseReports.get(0));
	}

	@Test
	public void challengeAndAnswerOnA000() throws Exception {
		THLApp.Config.supportPenPower = true;
		connect();
		assertTrue(dongle.verified);
		assertTrue(mgr.VerifySuccess);
		// Both halves of the exchange reach the dongle, giving two auth messages.
		assertEquals(2, dongle.authMessages.size());
		mgr.cmdKey((byte) 0x00, (byte) 0x28);
		// Reports still flow once the dongle is verified.
		waitFor(dongle.keyReports, 1);
	}

	@Test
	public void aWrongAnswerEndsTheChallenge() {
		THLApp.Config.supportiShowPin = true;
		dongle.wrongAnswer = true;
		connect();
		// When the dongle's answer is wrong, the exchange stops after the first message.
		assertEquals(1, dongle.authMessages.size());
		assertFalse(dongle.verified);
		assertFalse(mgr.VerifySuccess);
	}

	@Test
	public void aDongleWithoutCCOrOADStillGivesItsFirmwareVersion() throws Exception {
		dongle.hasCC = false;
		dongle.hasOAD = false;
		connect();
		assertEquals("1.4", app.Dongle_FW_ver);
		mgr.cmdKey((byte) 0x00, (byte) 0x28);
		// Without these services the key report path still works.
		waitFor(dongle.keyReports, 1);
	}

	@Test
	public void aSecondConnectEndsTheFirstsRetriesAndARetryClosesItsClient() throws Exception {
		dongle.answers = false;
		mgr.connectBLEDongle(ADDR, 1);
		mgr.connectBLEDongle(ADDR, 1);
		// Waits for the reconnect thread of the second connect.
		mgr.mThreadAutoReconnect.join();
		// Long enough for a retry loop left from the first connect to wake too.
		Thread.sleep(500);
		// The two connects and one retry, which closes the second connect's client.
		assertEquals(3, dongle.connects);
		int open = 0;
		for (BluetoothGatt gatt : shadowOf(dongle.device).getBluetoothGatts()) {
			open += shadowOf(gatt).isClosed() ? 0 : 1;
		}
		// Of the three GATT clients made, exactly one stays open.
		assertEquals(1, open);
	}

	@Test
	public void genNewDataWorkedValues() {
		// All cases use the data 0x96; with the key 0x33, xor gives 0xA5, not-xor gives its
		// complement 0x5A, and gives 0x12 and or gives 0xB7.
		byte d1 = (byte) 0x96;
		// Shift counts use the key's low three bits: 0x09 shifts left by 1 to 0x12C, which is kept
		// to the byte 0x2C, and 0x0B shifts right by 3 to 0x12.
		assertEquals((byte) 0x2C, mgr.genNewData(d1, 0, 0x09));  // 0x96 << (9 & 7)
		assertEquals((byte) 0xA5, mgr.genNewData(d1, 1, 0x33));  // xor
		assertEquals((byte) 0x12, mgr.genNewData(d1, 2, 0x33));  // and
		assertEquals((byte) 0x12, mgr.genNewData(d1, 3, 0x0B));  // 0x96 >>> (11 & 7)
		assertEquals((byte) 0x5A, mgr.genNewData(d1, 4, 0x33));  // not xor
		assertEquals((byte) 0xB7, mgr.genNewData(d1, 5, 0x33));  // or
		assertEquals((byte) 0x2C, mgr.genNewData(d1, 6, 0x01));  // op 6 is op 0
	}
}
