/*
 * The fields are shorts so movement summed past a byte can wait here; for example, 200 leaves 73
 * after a 127 report is split off.
 */
package com.ZenlaVan.BLE.iReemo2;

/**
 * One pending mouse report: the held button and the movement gathered for it.
 */
public class THLMouse {
	public byte button = 0;
	public short dX = 0;
	public short dY = 0;
	public short wheel = 0;

	/**
	 * Zeroes the movement; the held button stays.
	 */
	public void clear() {
		dX = 0;
		dY = 0;
		wheel = 0;
	}
}
