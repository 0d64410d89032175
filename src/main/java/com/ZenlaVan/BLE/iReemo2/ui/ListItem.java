/*
 * Holds one row of a Bluetooth device list: a device row showing its name and address, a separator
 * row with a fixed heading, or a row with free text. The type stays Normal unless a constructor
 * sets it.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import android.bluetooth.BluetoothDevice;

class ListItem {
    public enum Type {
           SeparatorBondDevices
         , SeparatorNewDevices
         , Normal
    }

    public BluetoothDevice device;
    public Type type       = Type.Normal;

    public String text1 = "";
    public String text2 = "";
    
    public ListItem(BluetoothDevice device) {
        this.device = device;
        this.text1  = device.getName();
        this.text2  = device.getAddress();
    }

    public ListItem(Type type) {
        this.type = type;
        
        // Only the two separator types get a heading; a Normal type leaves both texts empty.
        if (Type.SeparatorBondDevices == type)
            text1 = "Connected";
        else if (Type.SeparatorNewDevices == type)
            text1 = "New Devices";
    }

    public ListItem(Type type, String text) {
        this.type  = type;
        this.text1 = text;
    }

    public ListItem(String text1, String text2) {
        this.text1 = text1;
        this.text2 = text2;
    }
}
