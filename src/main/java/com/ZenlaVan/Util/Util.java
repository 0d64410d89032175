/*
 * Static helpers for hex dumps, ASCII checks and scaling layout coordinates to the screen.
 */
package com.ZenlaVan.Util;

import com.ZenlaVan.BLE.iReemo2.ui.THLApp;

public class Util {

	/**
	 * The real screen width in pixels; THLApp sets it when it measures the display.
	 */
	public static int realWidth = 0;

	public static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// & 0xFF gives the byte as 0 to 255, so {0x0A, (byte) 0xFF} prints "0A FF"; trim drops
			// the last space, and an empty array gives an empty string.
			sb.append(String.format("%02X ", b & 0xFF));
		}
		return sb.toString().trim();
	}

	/**
	 * True for a character outside ASCII, which has no key of its own on a US keyboard.
	 */
	public static boolean isUnicode(char c) {
		return c > 0x7F;
	}

	/**
	 * An x of the 640 px wide virtual layout on the real screen.
	 */
	public static int realX(int x) {
		// The cast truncates: with a ratio of 1.5, an x of 101 gives 151.
		return (int) (x * THLApp.widthRatio);
	}

	/**
	 * A y of the 1356 px tall virtual layout on the real screen.
	 */
	public static int realY(int y) {
		return (int) (y * THLApp.heightRatio);
	}
}
