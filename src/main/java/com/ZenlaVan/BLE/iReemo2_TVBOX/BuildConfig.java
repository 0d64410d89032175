package com.ZenlaVan.BLE.iReemo2_TVBOX;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
