/*
 * Maps a character byte to a key and modifier by position: index i in KEYS or SHIFT_KEYS is usage
 * 0x04 + i. The two strings line up, so a shifted character shares its plain partner's key, and
 * '!' gives 0x1E like '1'.
 */
package com.ZenlaVan.BT.Dongle;

/**
 * US keyboard layout: printable ASCII characters to HID usage codes (USB HID usage table,
 * keyboard page).
 */
public class HIDKey {

	/**
	 * The character each usage code types, from usage 0x04 on; 0 marks a code that types none.
	 */
	static final String KEYS       = "abcdefghijklmnopqrstuvwxyz1234567890\0\0\0\0 -=[]\\\0;'`,./";
	static final String SHIFT_KEYS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()\0\0\0\0 _+{}|\0:\"~<>?";
	static final byte FIRST_USAGE = 0x04;
	static final byte MODIFIER_SHIFT = 0x02;
	static final byte KEYPAD_1 = 0x59;
	static final byte KEYPAD_0 = 0x62;

	/**
	 * The Shift bit a character needs, else 0.
	 */
	public static byte getVisibleKeyModifier(byte c) {
		// Space is in both strings, so only characters found in SHIFT_KEYS alone get Shift.
		return (0 != c && KEYS.indexOf(c) < 0 && SHIFT_KEYS.indexOf(c) >= 0) ? MODIFIER_SHIFT : 0;
	}

	/**
	 * The usage code of the key that types the character, 0 for a character with no key.
	 */
	public static byte getVisibleKeyCode(byte c) {
		// KEYS holds \0 at index 36, which would otherwise map to 0x28, Enter.
		if (0 == c) {
			return 0;
		}
		int idx = KEYS.indexOf(c);
		if (idx < 0) {
			idx = SHIFT_KEYS.indexOf(c);
		}
		return (idx < 0) ? 0 : (byte) (FIRST_USAGE + idx);
	}

	/**
	 * The keypad usage code of a digit character, 0 for any other.
	 */
	public static byte getKeyPadNumCode(byte c) {
		if ('0' == c) {
			return KEYPAD_0;
		}
		// '5' gives 0x59 + 4 = 0x5D; keypad 0 follows keypad 9, hence its own case.
		return ('1' <= c && c <= '9') ? (byte) (KEYPAD_1 + c - '1') : 0;
	}
}
