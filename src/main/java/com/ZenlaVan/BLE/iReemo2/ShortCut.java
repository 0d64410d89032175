/*
 * Types a launch sequence through the dongle manager: the launcher shortcut for the configured OS,
 * a release, the program name, then Enter and a release.
 */
package com.ZenlaVan.BLE.iReemo2;

import com.ZenlaVan.BLE.iReemo2.ui.THLApp;

/**
 * Starts programs on the connected computer by typing through the dongle.
 */
public class ShortCut {

	/**
	 * Bit 3 of a HID keyboard modifier byte, the left GUI key: Windows or Command.
	 */
	static final byte MODIFIER_GUI = 0x08;
	static final byte KEY_R = 0x15;
	static final byte KEY_SPACE = 0x2C;
	static final byte KEY_ENTER = 0x28;

	/**
	 * Windows: Win+R opens Run, where the command is typed. Mac: Command+Space opens Spotlight,
	 * where the program name is typed. Enter then starts it.
	 */
	public static void startApp(String program) {
		BLEDongleManager dongle = THLApp.getDongleManager();
		if (THLConfig.OSType.APPLE_MAC == THLApp.getConfig().osType) {
			dongle.cmdKey(MODIFIER_GUI, KEY_SPACE);
		} else {
			dongle.cmdKey(MODIFIER_GUI, KEY_R);
		}
		// An all-zero report lets go of the shortcut before the name is typed.
		dongle.cmdKey((byte) 0x00, (byte) 0x00);
		dongle.cmdEngString((byte) 0x00, program);
		dongle.cmdKey((byte) 0x00, KEY_ENTER);
		dongle.cmdKey((byte) 0x00, (byte) 0x00);
	}
}
