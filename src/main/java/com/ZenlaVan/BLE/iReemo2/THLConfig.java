/*
 * Holds the remote's settings and fixed feature flags in public fields, and copies seven of them
 * to and from the default SharedPreferences of the given Context. loadSettings reads each key with
 * the field's current value as the fallback, and saveSettings writes the same seven keys back. The
 * fields osType, officeVersion, isHeadSetPlugged and alertLaserPoint are never persisted and keep
 * their initial values or whatever callers assign.
 */
package com.ZenlaVan.BLE.iReemo2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class THLConfig {
	
	/**
	 * These keys are shared by loadSettings and saveSettings; renaming one orphans any value saved
	 * under the old key.
	 */
	public static final String TAG_SETTING_AIR_MOUSE = "AIR_MOUSE";
	public static final String TAG_SETTING_DIRECTION = "SWIPE_DIRECTION";
	public static final String TAG_SETTING_START_FROM = "START_FROM";
	public static final String TAG_SETTING_AUTO_START_APP= "AUTO_START_APP";
	public static final String TAG_SETTING_USE_LASER_POINT= "USE_LASER_POINT";
	public static final String TAG_SETTING_LP_ROT_180 = "LP_ROT_180";
	public static final String TAG_DONGLE_ADDR = "IREEMO2_ADDR";
	/**
	 * Enum settings are stored by name(), so renaming a constant makes a stored value unreadable.
	 */
	public enum ScrollDir {SAME_AS_HAND, OPPOSITE_TO_HAND};
	public enum PPTStartFrom {FIRST_PAGE, CURRENT_PAGE};
	public enum OfficeVersion {OFFICE_2007, OFFICE_2010, KEYNOTE};
	public enum OSType {APPLE_MAC, WIN_7, WIN_XP};
	
	/**
	 * Must be non-null before loadSettings or saveSettings is called, because both fetch
	 * preferences through it.
	 */
	Context mContext = null;
	/**
	 * Stays empty until an address is saved.
	 */
	public String DongleAddress = "";
	
	// >>> Constants
	public final boolean enableVibration = false;
	public final boolean enableSound = false;
	public final boolean enableLog = false;
	public final boolean enableAuth = false;
	
	/**
	 * Neither loadSettings nor saveSettings reads or writes these flags.
	 */
	public boolean hasBLE = false;
	public boolean supportZenlaVan = false;
	public boolean supportPenPower = false;
	public boolean supportiShowPin = false;
	
	public final int timeSplash = 3000;
	public final int autoConnectBTCount = 10;
	public final String[] thlBLENames = {"iReemo Plus"};
	public final String[] penPowerBLENames = {"ViaTalk BT"};
	// <<< Constants

	// >>> Settings
	public boolean autoStartApp=false;
	public OSType osType = OSType.WIN_7;
	public OfficeVersion officeVersion = OfficeVersion.OFFICE_2007;
	public ScrollDir scrollDir = ScrollDir.SAME_AS_HAND;
	public PPTStartFrom startPPTFrom = PPTStartFrom.CURRENT_PAGE;
	public boolean enableAirMouse = false;
	public boolean enableLaserPoint = true;
    public boolean isHeadSetPlugged = false;
    
    public boolean alertLaserPoint = true;
    public boolean isRot180Degree = false;
	// <<< Settings
	
	public THLConfig(Context context) {
		mContext = context;
	}
	
	/**
	 * With no stored value, each field keeps its current value, so on a fresh object this yields
	 * the declared defaults.
	 */
	public void loadSettings() {
		SharedPreferences sp =
		PreferenceManager.getDefaultSharedPreferences(mContext);
		
		DongleAddress = sp.getString(TAG_DONGLE_ADDR, "");
		
		String dirName = sp.getString(TAG_SETTING_DIRECTION, scrollDir.name());
		// valueOf throws IllegalArgumentException if the stored string is not a constant name of
		// ScrollDir.
		scrollDir = ScrollDir.valueOf(dirName);
		startPPTFrom = PPTStartFrom.valueOf(sp.getString(TAG_SETTING_START_FROM, startPPTFrom.name()));
		enableAirMouse = sp.getBoolean(TAG_SETTING_AIR_MOUSE, enableAirMouse);
		autoStartApp = sp.getBoolean(TAG_SETTING_AUTO_START_APP,autoStartApp);
		enableLaserPoint = sp.getBoolean(TAG_SETTING_USE_LASER_POINT, enableLaserPoint);
		isRot180Degree = sp.getBoolean(TAG_SETTING_LP_ROT_180, isRot180Degree);
	}
	
	public void saveSettings()	{
		SharedPreferences sp = 
		PreferenceManager.getDefaultSharedPreferences(mContext);
		
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(TAG_DONGLE_ADDR, DongleAddress);
		edit.putString(TAG_SETTING_DIRECTION, scrollDir.name());
		edit.putString(TAG_SETTING_START_FROM, startPPTFrom.name());
		edit.putBoolean(TAG_SETTING_AIR_MOUSE, enableAirMouse);
		edit.putBoolean(TAG_SETTING_AUTO_START_APP,autoStartApp);
		edit.putBoolean(TAG_SETTING_USE_LASER_POINT, enableLaserPoint);
		edit.putBoolean(TAG_SETTING_LP_ROT_180, isRot180Degree);
		// commit writes synchronously, so the caller blocks until the preferences are stored.
		edit.commit();
	}
}
