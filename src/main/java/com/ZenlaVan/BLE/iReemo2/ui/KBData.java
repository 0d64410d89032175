/*
 * Plain holder of three public bytes with no behaviour of its own; the four-argument constructor
 * delegates to the three-argument one.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

/**
 * One key: the character it types (0 for none), the modifier bits and the HID key code.
 */
public class KBData {
	public byte character;
	public byte modifier;
	public byte key;

	public KBData(byte character, byte modifier, byte key) {
		this.character = character;
		this.modifier = modifier;
		this.key = key;
	}

	/**
	 * The fourth argument (false for Esc) is taken and not kept: nothing reads it.
	 */
	public KBData(byte character, byte modifier, byte key, boolean flag) {
		this(character, modifier, key);
	}
}
