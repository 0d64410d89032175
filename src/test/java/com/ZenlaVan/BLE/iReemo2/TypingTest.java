/*
 * Checks the byte reports BLEDongleManager queues for typing, shortcuts and mouse moves without
 * any Bluetooth link. The manager is only marked connected, and the reports are read straight from
 * mCmdKeyList and mCmdMouseList. Each expected key code follows HIDKey's layout: usage 0x04 plus
 * the character's index.
 */
package com.ZenlaVan.BLE.iReemo2;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothProfile;

import com.ZenlaVan.BLE.iReemo2.ui.THLApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Text typed through the dongle manager becomes queued HID key reports. */
@RunWith(RobolectricTestRunner.class)
public class TypingTest {
	BLEDongleManager mgr;

	@Before
	public void connected() {
		mgr = new BLEDongleManager();
		// Marking the state connected is enough for the cmd methods to queue.
		mgr.mBLEConnectState = BluetoothProfile.STATE_CONNECTED;
	}

	/** Each queued report as "modifier,key" (or three values for a media report). */
	List<String> reports() {
		List<String> out = new ArrayList<String>();
		for (byte[] r : mgr.mCmdKeyList) {
			StringBuilder sb = new StringBuilder();
			for (byte b : r) {
				// Hex is written without padding, so {2, 0x1E} reads "2,1e".
				sb.append(sb.length() == 0 ? "" : ",").append(Integer.toHexString(b & 0xFF));
			}
			out.add(sb.toString());
		}
		return out;
	}

	@Test
	public void cmdStringTypesKeysAndAltKeypadCodes() {
		// 'a', 'B' (Shift), '!' (Shift+1), then a character with no key of its own: its Big5 code
		// 0xA4A4 = 42148 as Alt + keypad digits.
		mgr.cmdString("aB!\u4e2d", "Big5");
		// The keypad codes trace 42148 digit by digit: 4 is 0x59 + 3 = 0x5c, 2 is 0x5a, 1 is 0x59
		// and 8 is 0x60. Alt (0x04) stays held in each release until the final 0,0, while plain
		// characters get one release each.
		assertEquals(Arrays.asList("0,4", "0,0", "2,5", "0,0", "2,1e", "0,0",
				"4,5c", "4,0", "4,5a", "4,0", "4,59", "4,0", "4,5c", "4,0", "4,60", "4,0", "0,0"), reports());
	}

	@Test
	public void cmdWordStringTypesHexThenAltX() {
		mgr.cmdWordString("-\u4e2d");
		// '-', then "4e2d" typed by cmdEngString and its release, then Alt+X.
		assertEquals(Arrays.asList("0,2d", "0,0", "0,21", "0,8", "0,1f", "0,7", "0,0", "4,1b", "0,0"), reports());
	}

	@Test
	public void cmdEngStringReleasesBetweenRepeatedCharacters() {
		mgr.cmdEngString((byte) 0x01, "l;L");
		// cmdEngString adds its modifier to each character's own, so 'L' needs Shift and gets 1 |
		// 2 = 3. A release is sent only between repeated characters and at the end.
		assertEquals(Arrays.asList("1,f", "1,33", "3,f", "0,0"), reports());
		mgr.mCmdKeyList.clear();
		mgr.cmdEngString((byte) 0x00, "oo");
		assertEquals(Arrays.asList("0,12", "0,0", "0,12", "0,0"), reports());
	}

	@Test
	public void startAppOpensRunOrSpotlightAndTypesTheProgram() {
		THLApp.DongleMgr = mgr;
		THLApp.Config = new THLConfig(RuntimeEnvironment.getApplication());
		ShortCut.startApp("cmd -c");
		// "cmd -c" maps c, m, d, space, '-' and c to 06, 10, 07, 2c, 2d and 06, with no releases
		// between them.
		assertEquals(Arrays.asList("8,15", "0,0", "0,6", "0,10", "0,7", "0,2c", "0,2d", "0,6", "0,0",
				"0,28", "0,0"), reports());
		mgr.mCmdKeyList.clear();
		THLApp.Config.osType = THLConfig.OSType.APPLE_MAC;
		ShortCut.startApp("Mail");
		// 'M' takes Shift from the character itself, giving 2,10.
		assertEquals(Arrays.asList("8,2c", "0,0", "2,10", "0,4", "0,c", "0,f", "0,0", "0,28", "0,0"), reports());
	}

	@Test
	public void nothingIsQueuedWithoutDongle() {
		mgr.mBLEConnectState = BluetoothProfile.STATE_DISCONNECTED;
		mgr.cmdString("abc", "Big5");
		mgr.cmdMouseMove((byte) 10, (byte) 0, (byte) 0);
		assertEquals(0, mgr.mCmdKeyList.size());
		assertEquals(0, mgr.mMouse.dX);
	}

	@Test
	public void cmdMouseMoveSplitsMovesLargerThanOneByte() {
		mgr.cmdMouseMove((byte) 100, (byte) -100, (byte) 0);
		mgr.cmdMouseMove((byte) 100, (byte) -100, (byte) 1);
		// 200 and -200 make one full report of 127 / -128 and leave 73 / -72 pending.
		assertEquals(1, mgr.mCmdMouseList.size());
		THLMouse full = mgr.mCmdMouseList.get(0);
		assertEquals(127, full.dX);
		assertEquals(-128, full.dY);
		assertEquals(73, mgr.mMouse.dX);
		assertEquals(-72, mgr.mMouse.dY);
		assertEquals(0, mgr.mMouse.wheel);
	}
}
