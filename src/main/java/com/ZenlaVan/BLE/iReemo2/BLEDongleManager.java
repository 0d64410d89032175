/*
 * Drives a Bluetooth LE dongle over GATT and turns app input into keyboard, media-key and mouse
 * reports for it. connectBLEDongle opens the link and starts two worker threads: a loop thread
 * that drains the key and mouse queues at fixed rates, and a reconnect thread that retries
 * connectGatt while attempts remain. The GATT callbacks move the connection forward, in this
 * order: state change, then service discovery, then a challenge/response or info exchange on the
 * command characteristic (write, read back, reply), then an optional firmware-info query on the
 * OAD data characteristic. Caller threads, the callback thread and both workers share the volatile
 * connection fields and the two queues.
 */
package com.ZenlaVan.BLE.iReemo2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.ZenlaVan.BLE.iReemo2.ui.THLApp;
import com.ZenlaVan.BT.Dongle.HIDKey;
import com.ZenlaVan.Util.THLLog;
import com.ZenlaVan.Util.Util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

@SuppressLint("NewApi")
public class BLEDongleManager {

	/**
	 * Three alternative sets of four characteristics. onServicesDiscovered picks one set from the
	 * supportPenPower and supportiShowPin flags, falling back to the plain set. Within a set, the
	 * last digit selects keyboard (1), mouse (2), CC (3) or command (4).
	 */
	public final static UUID UUID_SERVICE_PENPOWER=UUID.fromString("0000A000-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_KBD_CHAR_PENPOWER=UUID.fromString("0000A001-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_MS_CHAR_PENPOWER=UUID.fromString("0000A002-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CC_CHAR_PENPOWER=UUID.fromString("0000A003-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CMD_CHAR_PENPOWER=UUID.fromString("0000A004-0000-1000-8000-00805f9b34fb");
	
	public final static UUID UUID_SERVICE=UUID.fromString("0000F000-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_KBD_CHAR=UUID.fromString("0000F001-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_MS_CHAR=UUID.fromString("0000F002-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CC_CHAR=UUID.fromString("0000F003-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CMD_CHAR=UUID.fromString("0000F004-0000-1000-8000-00805f9b34fb");
	
	public final static UUID UUID_SERVICE_ISHOWPIN=UUID.fromString("0000B000-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_KBD_CHAR_ISHOWPIN=UUID.fromString("0000B001-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_MS_CHAR_ISHOWPIN=UUID.fromString("0000B002-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CC_CHAR_ISHOWPIN=UUID.fromString("0000B003-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CMD_CHAR_ISHOWPIN=UUID.fromString("0000B004-0000-1000-8000-00805f9b34fb");
	
	/**
	 * OAD service: its data characteristic is written to ask for image info and sends the
	 * notification parsed in onCharacteristicChanged; writes to the conf characteristic are
	 * counted in count.
	 */
	public final static UUID UUID_OAD_SERVICE=UUID.fromString("F000FFC0-0451-4000-B000-000000000000");
	public final static UUID UUID_OAD_DATA=UUID.fromString("F000FFC1-0451-4000-B000-000000000000");
	public final static UUID UUID_OAD_CONF=UUID.fromString("F000FFC2-0451-4000-B000-000000000000");
	
	/**
	 * Standard client characteristic configuration descriptor; EnableNotification writes it to
	 * turn OAD data notifications on or off.
	 */
	public final static UUID UUID_NOTIFY_DES=UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    
    
    THLApp App = THLApp.getApp();
    Handler mHandler = null;
    BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Target address; the reconnect thread stops as soon as this is null or empty.
     */
    public volatile String mBTAddress = "";
    /**
     * Written only by onConnectionStateChange and disconnectBLEDongle; the loop thread and every
     * cmd method act only while it equals STATE_CONNECTED.
     */
    public volatile int mBLEConnectState = BluetoothProfile.STATE_DISCONNECTED;
    public volatile BluetoothDevice mBLEDevice = null;
    public volatile BluetoothGatt mBLEGatt = null;
    public volatile BluetoothGattService mBLEService = null;
    /**
     * Characteristic handles stay null until onServicesDiscovered fills them, and each __cmd
     * writer does nothing while its handle is null.
     */
    public volatile BluetoothGattCharacteristic mBLEKbdChar = null;
    public volatile BluetoothGattCharacteristic mBLEMsChar = null;
    public volatile BluetoothGattCharacteristic mBLECCChar = null;
    public volatile BluetoothGattCharacteristic mBLECmdChar = null;
    public volatile BluetoothGattCharacteristic OADDataChar = null;
    public volatile BluetoothGattCharacteristic OADConfChar = null;
    public volatile BluetoothGattDescriptor NotifyDES = null;
    public volatile BluetoothGattService OADService = null;
    /**
     * Per-variant keys XORed into bytes 1 to 19 of every outgoing auth frame; the variant is
     * chosen by the same config flags that choose the service.
     */
    byte mPenPowerAuthKey = (byte)0xab;
    byte mTHLAuthKey = (byte)0x50;
    byte miShowPinAuthKey = (byte)0xb3;
    /**
     * Times are in milliseconds: the loop sleeps 5 ms per tick and subtracts the measured elapsed
     * time from each countdown.
     */
    final short TIME_THREAD_SLEEP_TIME = 5;
    final short TIME_READ_PERIOD = 10;
    short mTimeLastReadPeriod = 0;
    final short TIME_KEY_WRITE_PERIOD = 40; // write key data
    /**
     * Countdown to the next key drain; it is reloaded with TIME_KEY_WRITE_PERIOD each time it
     * reaches zero or below.
     */
    short mTimeLastKeyWritePeriod = 0;
    public final short TIME_MOUSE_WRITE_PERIOD = 20; // write mouse data
    short mTimeLastMouseWritePeriod = 0;
    /**
     * Remaining reconnect attempts; zero ends the reconnect thread's loop, and a successful
     * connection refills it from config.
     */
    volatile int mReconnectCount = 0;
    Thread mThreadAutoReconnect = null;
    Thread mThreadLoop = null;
    volatile boolean mIsContinue = false;
    /**
     * Entries of two bytes are modifier and key for __cmdKey, entries of three bytes go to
     * __cmdMediaKey; every access locks the list itself.
     */
    List<byte[]> mCmdKeyList = new ArrayList<byte[]>();
    /**
     * Finished mouse reports waiting to be sent in order; mMouse holds the motion still being
     * accumulated.
     */
    List<THLMouse> mCmdMouseList = new ArrayList<THLMouse>();
    volatile THLMouse mMouse = new THLMouse();
    /**
     * Cleared before each key write and set again in onCharacteristicWrite, so the key loop only
     * writes again once a write callback has arrived.
     */
    public volatile boolean isAck = true;
    /**
     * Set true by a 0x21 reply on the command characteristic and false by any unrecognised reply.
     */
    boolean VerifySuccess = false;
    /**
     * One-byte command sent instead of the auth frame when the plain service is found; a reply
     * starting with ACK_GET_INFO carries the dongle version bytes.
     */
    final int CMD_GET_INFO = 2;
    final int ACK_GET_INFO = 2;
    /**
     * Sent to the handler at most once per connection, gated by isSendMessage.
     */
    final int MSG_UPGRADE_DIALOG = 1000;
    /**
     * Time of the last key or mouse write and of the next write callback; timespeed holds their
     * difference.
     */
    long time_cmd;
    long time_ack;
    long timespeed;
	/**
	 * The A fields belong to the first auth round (sent challenge and the dongle's answer), the B
	 * fields to the second round started by the dongle's 0x20 reply.
	 */
	byte dataA1;
	byte op_indexA;
	byte dataA2;
	byte resultA;
	byte dataB1;
	byte op_indexB;
	byte dataB2;
	byte resultB;
	/**
	 * Number of completed writes to the OAD conf characteristic; CountClear resets it.
	 */
	int count = 0;
	boolean isSendMessage = false;
    
    public void setHandler(Handler handler) {
        mHandler = handler;
    }
    
    /**
     * With the count at zero, the reconnect thread exits at its next loop check without trying
     * again.
     */
    public void disableAutoConnect() {
        mReconnectCount = 0;
    }
    
    public BLEDongleManager() {

    }
    
    /**
     * Writes the report {modifier, key, 0} and stamps time_cmd so the write callback can work out
     * timespeed; mBLEGatt is set whenever a handle is set, because handles come from that
     * connection.
     */
    public void __cmdKey(byte modif, byte key) {

    	if (mBLEKbdChar != null) {
            mBLEKbdChar.setValue(new byte[]{modif, key, 0});
            mBLEGatt.writeCharacteristic(mBLEKbdChar);
            time_cmd = System.currentTimeMillis();
            Log.d("time", "time_cmd" + System.currentTimeMillis());
        }
    }

    /**
     * Writes the three media bytes exactly as given, with no release report; callers queue a zero
     * report after it.
     */
    public void __cmdMediaKey(byte key1, byte key2, byte key3) {
        if (mBLEKbdChar != null) {
            mBLEKbdChar.setValue(new byte[]{key1, key2, key3});
            mBLEGatt.writeCharacteristic(mBLEKbdChar);
        }
    }
    
    /**
     * Writes a four-byte report of button, x, y and wheel, and stamps time_cmd like __cmdKey.
     */
    public void __cmdMouse(byte key, byte x, byte y, byte wheel) {
        if (mBLEMsChar != null) {
            mBLEMsChar.setValue(new byte[]{key, x, y, wheel});
            mBLEGatt.writeCharacteristic(mBLEMsChar);
            time_cmd = System.currentTimeMillis();
            Log.d("time", "time_cmd" + System.currentTimeMillis());
        }
    }
    
    public void __cmdCCData(byte[] ccData) {
        if (mBLECCChar != null) {
            mBLECCChar.setValue(ccData);
            mBLEGatt.writeCharacteristic(mBLECCChar);
        }
    }
    
    /**
     * The command characteristic uses write-with-response, so the write callback reads it back;
     * that read is how the dongle's reply arrives.
     */
    public void __cmdData(byte[] data) {
        if (mBLECmdChar != null) {
            mBLECmdChar.setValue(data);
            mBLEGatt.writeCharacteristic(mBLECmdChar);
        }
    }
    
    /**
     * Builds the first auth frame: 20 random bytes with byte 0 replaced by the tag 0x10. Bytes 1
     * and 2 are kept as dataA1 and op_indexA because the dongle's 0x20 reply is checked against
     * genNewData(dataA1, op_indexA, dataA2). The log shows the bytes before the XOR applied by the
     * caller.
     */
    byte[] generateAuthData() {
        byte[] authNewData = new byte[20];
        Random rand = new SecureRandom();
        rand.nextBytes(authNewData);
        THLLog.d("debug", "rand(" + Util.toHexString(authNewData)+ ")");
        authNewData[0] = (byte)0x10;
        dataA1 = authNewData[1];
        op_indexA = authNewData[2];
        return authNewData;
    }
    
    /**
     * Builds the second auth frame, tagged 0x11: byte 1 is a fresh random dataB2, and byte 2 is
     * genNewData(dataB1, op_indexB, dataB2), using the values the dongle sent in its 0x20 reply.
     */
    byte[] generateAuthSecondData() {
    	byte[] authNewData = new byte[20];
    	byte[] randdata = new byte[1];
        Random rand = new SecureRandom();
        rand.nextBytes(authNewData);
        THLLog.d("debug", "rand(" + Util.toHexString(authNewData)+ ")");
        authNewData[0] = (byte)0x11;
        // For shift operations (op_indexB % 6 equal to 0 or 3), the shift amount is the low three
        // bits of byte 1, so byte 1 is redrawn until those bits are nonzero. For example,
        // op_indexB 9 gives 9 % 6 = 3, and a first draw of 0x10 (0x10 % 8 = 0) is replaced.
        if(((op_indexB & 0xFF) % 6 == 0) || ((3 == (op_indexB & 0xFF) % 6)))
        	while((authNewData[1] & 0xFF) % 8 == 0){
        		rand.nextBytes(randdata);
        		authNewData[1] = randdata[0];
        	}
        dataB2 = authNewData[1];
        resultB = genNewData(dataB1, (op_indexB & 0xFF), ((dataB2 & 0xFF)));
        authNewData[2] = resultB;
		return authNewData;
    	
    }

    /**
     * Combines two bytes with the operation picked by op_index % 6: 0 shift left, 1 XOR, 2 AND, 3
     * unsigned shift right, 4 XNOR, 5 OR. Both callers pass op_index already masked to 0..255, so
     * the remainder is never negative. Example: Data1 0x35, op_index 7 (7 % 6 = 1), Data2 0x0F
     * gives 0x3A.
     */
    byte genNewData(byte Data1, int op_index, int Data2) {
		byte newData = 0;
		// Shift amounts are cut to 0..7 so a shift never moves every bit out of the byte.
		if (((op_index & 0xFF) % 6 == 0) || (3 == (op_index & 0xFF) % 6)) {
			Data2 = (Data2 & 0x07);
		}

		switch (op_index % 6) {
		case 0:
			// Data1 is sign-extended before the shift and the result is truncated to eight bits:
			// 0x81 shifted by 1 gives -254, masked to 0x02.
			newData = (byte) ((Data1 << Data2) & 0xFF);
			break;
		case 1:
			newData = (byte) ((Data1 ^ Data2) & 0xFF);
			break;
		case 2:
			// Data2 is at most 0xFF, so the sign-extended bits of Data1 drop out and the result
			// fits in a byte.
			newData = (byte) (Data1 & Data2 & 0xFF);
			break;
		case 3:
			// Masking Data1 first makes the shift pull in zeros rather than sign bits: 0x81
			// shifted right by 3 gives 0x10.
			newData = (byte) ((((short) Data1 & 0xFF) >>> Data2) & 0xFF);
			break;
		case 4:
			// XNOR keeps the bits where the inputs agree: 0x35 and 0x0F give ~0x3A, masked to
			// 0xC5.
			newData = (byte) ((~(Data1 ^ Data2)) & 0xFF);
			break;
		case 5:
			newData = (byte) ((Data1 | Data2) & 0xFF);
			break;
		default:
			break;
		}

		return newData;
	}
    
    /**
     * Replaces any current link: it tears down the old one, waits 300 ms, opens a new GATT client
     * with autoConnect off, starts the loop thread and starts a fresh reconnect thread with count
     * attempts. A null or empty address is only recorded and nothing else happens. The caller is
     * blocked by the sleep and by up to 500 ms of joins.
     */
    public void connectBLEDongle(String address, int count) {
        mBTAddress = address;
        if (App == null) {
            App = THLApp.getApp();
        }
        if (mBTAddress != null && mBTAddress.length() > 0) {
            // Tearing down first closes the old client and stops the old workers, so only one loop
            // thread and one reconnect thread run at a time.
            disconnectBLEDongle();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            BluetoothDevice tempDevice = mBTAdapter.getRemoteDevice(address);
            if (tempDevice != null) {
                mBLEDevice = tempDevice;
                mBLEGatt = mBLEDevice.connectGatt(App.getApplicationContext(), false, mGattCallback);
                // The loop is started before the link is up; it skips all work until the state
                // becomes STATE_CONNECTED.
                startBLEDongleLoop();

                // if auto reconnect thread is alive, stop it first!
                if (mThreadAutoReconnect != null) {
                    if (mThreadAutoReconnect.isAlive()) {
                        // Zeroing the count makes the old thread's loop condition false, so the
                        // join can return.
                        mReconnectCount = 0;
                        try {
                            // wait for reconnection to exit!
                            mThreadAutoReconnect.join(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    mThreadAutoReconnect = null;
                }
                // Only an initial budget: onConnectionStateChange refills it from
                // autoConnectBTCount after each successful connection.
                mReconnectCount = count;
                mThreadAutoReconnect = new Thread(runAutoReconnect);
                mThreadAutoReconnect.start();
            }
        }
    }
    
    /**
     * Tears down in order: zero the retry count so no new connectGatt is started, stop the loop,
     * wake the reconnect thread from its 2 s sleep (it exits on interrupt), mark the link
     * disconnected so cmd methods stop queuing, then disconnect and close. mBLEGatt keeps its
     * reference after close.
     */
    public void disconnectBLEDongle() {
    	mReconnectCount = 0;
    	stopBLEDongleLoop();
        if (mThreadAutoReconnect != null) {
            if (mThreadAutoReconnect.isAlive()) {
                mThreadAutoReconnect.interrupt();
                try {
                    mThreadAutoReconnect.join(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mThreadAutoReconnect = null;
        }
    	mBLEConnectState = BluetoothProfile.STATE_DISCONNECTED;
        if (mBLEGatt != null) {
        	mBLEGatt.disconnect();
        	mBLEGatt.close();
        }
    }

    public String getBLEDongleName() {
        // Needs a device, which connectBLEDongle sets.
        return mBLEDevice.getName();
    }

    public String getBLEDongleAddress() {
        return mBTAddress;
    }
    
    /**
     * Restarts the single loop thread. Every tick of about 5 ms it measures the real elapsed time.
     * About every 40 ms it drains the key queue while write acks keep arriving. About every 20 ms
     * it flushes accumulated mouse motion and then sends one queued mouse report.
     */
    private void startBLEDongleLoop() {
        stopBLEDongleLoop();

        mThreadLoop = new Thread(new Runnable() {
            public void run() {
            	long timeCurr = System.currentTimeMillis();
                while (mIsContinue) {
                    try {
                        Thread.sleep(TIME_THREAD_SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Using measured time rather than the nominal 5 ms keeps the 40 ms and 20 ms
                    // pacing close even when a sleep runs long.
                    long timeLast = timeCurr;
                    timeCurr = System.currentTimeMillis();
                    long timeElapsed = timeCurr - timeLast;
                    
                    // While disconnected the countdowns are frozen and queued entries are kept.
                    if (!isBLEDongleConnected()) {
                    	continue;
                    }
                    
                    // write key data
                    mTimeLastKeyWritePeriod -= timeElapsed;
                    if (mTimeLastKeyWritePeriod <= 0) {
                        mTimeLastKeyWritePeriod = TIME_KEY_WRITE_PERIOD;
                        if (mCmdKeyList.size() > 0) {
                        	   // Several keys can go in one drain if each write callback arrives
                        	   // before the condition is checked again.
                        	   while(isAck && mCmdKeyList.size() > 0){
                            	isAck = false;
                            byte[] key;
                            synchronized (mCmdKeyList) {
                                key = mCmdKeyList.remove(0);
                            }
                            // Two-byte entries come from cmdKey, three-byte entries from
                            // cmdMediaKey.
                            if (2 == key.length) {
                                __cmdKey(key[0], key[1]);
                            }
                            else {
                                __cmdMediaKey(key[0], key[1], key[2]);
                            }
                        }
                       }
                    }

                    // write mouse data
                    mTimeLastMouseWritePeriod -= timeElapsed;
                    if (mTimeLastMouseWritePeriod <= 0) {
                        mTimeLastMouseWritePeriod = TIME_MOUSE_WRITE_PERIOD;
                        
                        synchronized(mCmdMouseList) {
                            // Only movement or wheel triggers a flush here; button changes are
                            // queued directly by cmdMouseButton.
                            if ( ((mMouse.dX != 0) || (mMouse.dY != 0) || (mMouse.wheel != 0)) ) {
                                if (mCmdMouseList.size() == 0) {
                                    // Nothing is queued ahead, so the accumulated motion goes out
                                    // at once and the accumulator is cleared in place.
                                    __cmdMouse(mMouse.button, (byte)mMouse.dX, (byte)mMouse.dY, (byte)mMouse.wheel);
                                    mMouse.clear();
                                }
                                else {
                                    // Earlier reports are still waiting, so the motion is queued
                                    // behind them to keep the order, and a new accumulator takes
                                    // over the same button value.
                                    synchronized (mCmdMouseList) {
                                        mCmdMouseList.add(mMouse);
                                    }
                                    byte buttonLast = mMouse.button;
                                    mMouse = new THLMouse();
                                    mMouse.button = buttonLast;
                                }
                            }

                            // At most one queued report is sent per 20 ms tick.
                            if (mCmdMouseList.size() > 0) {
                                THLMouse mouse;
                                synchronized (mCmdMouseList) {
                                    mouse = mCmdMouseList.remove(0);
                                }
                                __cmdMouse(mouse.button, (byte)mouse.dX, (byte)mouse.dY, (byte)mouse.wheel);
                            }
                        }
                    }
                }
            }
        });

        // The flag is set before start so the run loop does not exit at once; stopBLEDongleLoop
        // clears it.
        mIsContinue = true;
        mThreadLoop.start();
        THLLog.d("BTDM", "startBLEDongleLoop()");
    }
    
    /**
     * Clears the flag and waits up to 500 ms; the thread sees the flag after its current 5 ms
     * sleep.
     */
    private void stopBLEDongleLoop() {
        mIsContinue = false;
        if (mThreadLoop != null) {
            if (mThreadLoop.isAlive()) {
                try {
                    mThreadLoop.join(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mThreadLoop = null;
        }
    }
    
    public boolean isBLEDongleConnected() {
        // True once the link is up, which can be before service discovery has filled the
        // characteristic handles.
        return mBLEConnectState == BluetoothProfile.STATE_CONNECTED;
    }
    
    /**
     * Shows a dialog with the app icon scaled to 64x64, the app name and the given address; both
     * buttons only dismiss it. The cast requires the application icon drawable to be a
     * BitmapDrawable.
     */
    public void alertAcceptBTConnection(Context context, String mac) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Drawable d = context.getResources().getDrawable(App.getApplicationInfo().icon);
        Bitmap bmp = Bitmap.createScaledBitmap(((BitmapDrawable)d).getBitmap(), 64, 64, false);
        builder.setIcon(new BitmapDrawable(context.getResources(), bmp));
        
        builder.setTitle(App.getApplicationInfo().name);
        builder.setMessage("Accept Blutooth (" + mac + ") ?");
        builder.setPositiveButton("Start", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    
    /***
     * CMD
     ***/
    public void cmdKey(byte modifier, byte key) {

        if (isBLEDongleConnected()) {
            synchronized (mCmdKeyList) {
                mCmdKeyList.add(new byte[] {modifier, key});
            }
        }
    }

    /**
     * Types each character as a press with the given modifier combined with the character's own
     * modifier from HIDKey. A character equal to the previous one gets a release in between, so
     * "aa" becomes (m,a), (m,0), (m,a), followed by the final (0,0). Each char is cut to a byte
     * before lookup.
     */
    public void cmdEngString(byte modifier, String cmd) {
        if (isBLEDongleConnected()) {
            char[] charCmd = cmd.toCharArray();
            char last = 0x00;
            for (char c : charCmd) {
                if (last == c) {
                    cmdKey(modifier, (byte) 0x00);
                }
                cmdKey((byte) (modifier | HIDKey.getVisibleKeyModifier((byte) c)),
                        HIDKey.getVisibleKeyCode((byte) c));
                last = c;
            }
            cmdKey((byte) 0x00, (byte) 0x00);
        }
    }

    /**
     * Characters that Util.isUnicode rejects are looked up in HIDKey and sent as press then
     * release; those whose key code is 0 are skipped. Other characters are encoded with
     * chineseEncode, and the decimal value of their first two bytes is typed on the keypad while
     * modifier 0x04 is held. Example: bytes 0xB0 0xA1 give 45217, typed as 4, 5, 2, 1, 7. Nothing
     * is queued when disconnected, because cmdKey checks the state.
     */
    public void cmdString(String cmd, String chineseEncode) {
        char[] charCmd = cmd.toCharArray();
        for (char c : charCmd) {
            if (!Util.isUnicode(c)) {
                byte modifier, key;
                modifier = HIDKey.getVisibleKeyModifier((byte) c);
                key = HIDKey.getVisibleKeyCode((byte) c);
                if (key != 0) {
                    THLLog.d("BTDM", "Modifier(" + modifier + "), key(" + key + ")");
                    cmdKey(modifier, key);
                    cmdKey((byte) 0x00, (byte) 0x00);
                }
            }
            else {
                String chStr = Character.toString(c);
                byte[] bytes = null;
                try {
                    bytes = chStr.getBytes(chineseEncode);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (null != bytes && 2 <= bytes.length) {
                    // ByteBuffer reads big-endian by default, and the mask makes the value
                    // unsigned (0..65535); any bytes after the first two are ignored.
                    int num = 0x0000FFFF & ByteBuffer.wrap(bytes).getShort();
                    // Turns the number into ASCII digit bytes, which are what getKeyPadNumCode
                    // receives.
                    byte[] bb = Integer.toString(num).getBytes();
                    THLLog.d("BTDM", "chinese, char(" + c + "), num (" + Integer.toString(num)
                            + "), bb(" + Util.toHexString(bb) + ")");

                    // Alt + keypad digits of the character code
                    for (int i = 0; i < bb.length; i++) {
                        cmdKey((byte) 0x04,
                                HIDKey.getKeyPadNumCode(bb[i]));
                        cmdKey((byte) 0x04, (byte) 0x00);
                    }
                    // The closing all-zero entry releases the 0x04 modifier held through the
                    // digits.
                    cmdKey((byte) 0x00, (byte) 0x00);
                }
                THLLog.d("BTDM", "Unicode(" + String.valueOf(c) + ")");
            }
        }
    }

    public void cmdWordString(String cmd) {
        char[] charCmd = cmd.toCharArray();
        for (char c : charCmd) {
            if (!Util.isUnicode(c)) {
                byte modifier, key;
                modifier = HIDKey.getVisibleKeyModifier((byte) c);
                key = HIDKey.getVisibleKeyCode((byte) c);
                if (key != 0) {
                    THLLog.d("BTDM", "Modifier(" + modifier + "), key(" + key + ")");
                    cmdKey(modifier, key);
                    cmdKey((byte) 0x00, (byte) 0x00);
                }
            }
            else {
                String chStr = Integer.toHexString((int) c);
                THLLog.d("BTDM", "char value(" + chStr + ")");
                cmdEngString((byte) (0x00), chStr);
                cmdKey((byte) 0x04, (byte) 0x1B /* x */);
                cmdKey((byte) 0x00, (byte) 0x00);
            }
        }
    }
    
    /**
     * Adds the new delta to the pending accumulator and splits the total into chunks that fit a
     * signed byte. Each chunk that reaches a limit is queued as its own report and a new
     * accumulator is started; the remainder stays in mMouse for the loop to flush. Example:
     * pending dX 100 plus x 100 gives 200, so 127 is queued and 73 stays pending.
     */
    public void cmdMouseMove(byte x, byte y, byte wheel) {
        if (isBLEDongleConnected()) {
            synchronized(mCmdMouseList) {
                // The sums are done in short, so adding a byte delta to a value of at most 127
                // cannot overflow.
                short mouseX = (short)(mMouse.dX + x);
                short mouseY = (short)(mMouse.dY + y);
                short mouseWheel = (short)(mMouse.wheel + wheel);
                
                while ((mouseX != 0) || (mouseY != 0) || (mouseWheel != 0)) {
                    
                    if (-128 > mouseX) {
                        mMouse.dX = -128;
                        mouseX += 128;
                    }
                    else if (127 < mouseX) {
                        mMouse.dX = 127;
                        mouseX -= 127;
                    }
                    else {
                        mMouse.dX = mouseX;
                        mouseX = 0;
                    }
                    
                    if (-128 > mouseY) {
                        mMouse.dY = -128;
                        mouseY += 128;
                    }
                    else if (127 < mouseY) {
                        mMouse.dY = 127;
                        mouseY -= 127;
                    }
                    else {
                        mMouse.dY = mouseY;
                        mouseY = 0;
                    }
                    
                    if (-128 > mouseWheel) {
                    	mMouse.wheel = -128;
                    	mouseWheel += 128;
                    }
                    else if (127 < mouseWheel) {
                    	mMouse.wheel= 127;
                    	mouseWheel -= 127;
                    }
                    else {
                    	mMouse.wheel = mouseWheel;
                    	mouseWheel = 0;
                    }
                    
                    // A chunk that lands exactly on a limit is also queued, for example a total of
                    // exactly 127, leaving a new accumulator at zero.
                    if (-128 == mMouse.dX || 127 == mMouse.dX ||
                        -128 == mMouse.dY || 127 == mMouse.dY ||
                        -128 == mMouse.wheel || 127 == mMouse.wheel
                    		) {
                        byte button = mMouse.button;
                        synchronized (mCmdMouseList) {
                            mCmdMouseList.add(mMouse);
                        }
                        mMouse = new THLMouse();
                        mMouse.button = button;
                    }
                }
            }
        }
    }
    
    /**
     * Queues the current accumulator, pending motion included, with the new button value straight
     * away, so a press or release is sent even without movement. The next accumulator starts with
     * the same button value.
     */
    public void cmdMouseButton(byte button) {
        if (isBLEDongleConnected()) {
            synchronized(mCmdMouseList) {
                mMouse.button = button;
                synchronized (mCmdMouseList) {
                    mCmdMouseList.add(mMouse);
                }
                mMouse = new THLMouse();
                mMouse.button = button;
            }
        }
    }
    
    /**
     * Queues the three given bytes and then an all-zero three-byte release; keyData needs at least
     * three elements.
     */
    public void cmdMediaKey(byte[] keyData) {
        if (isBLEDongleConnected()) {
            synchronized (mCmdKeyList) {
                mCmdKeyList.add(new byte[] {keyData[0], keyData[1], keyData[2]});
                mCmdKeyList.add(new byte[3]);
            }
        }
    }
    
    /**
     * Empties both queues but leaves the pending mMouse accumulator untouched.
     */
    public void clearAllCmd() {
        synchronized (mCmdKeyList) {
            mCmdKeyList.clear();
        }
        synchronized (mCmdMouseList) {
            mCmdMouseList.clear();
        }
    }

    /**
     * Gatt Callback
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Handles only notifications from the OAD data characteristic and turns notifications off
        // after the first one. Bytes 0-1 form a little-endian word whose low bit picks type 'B'
        // (1) or 'A' (0), with the rest being the version; bytes 2-3 give a length in 4-byte
        // units. Example: 05 00 10 00 gives version 2, type B and 64 bytes.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        	Log.d("btdm", "onCharacteristicChanged data:" + Util.toHexString(characteristic.getValue()));
            byte[] data = characteristic.getValue();
            
                if(characteristic.getUuid().compareTo(OADDataChar.getUuid()) == 0){
                    EnableNotification(false);
                    short ver = (short) ((data[0]&0xFF) + (data[1]<<8));
                    int i = ((ver & 0x0001) == 0x01) ? 'B' : 'A'; 
                    int len = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8);
                	App.FW_ver = ver >> 1;
                    App.FW_type = (char) i;
                    App.FW_data_len = len *4;
                    Log.d("btdm", "FW Info ver:" + (ver >> 1) + ",type:" + (char) i + ",len:" + len*4);
                    // Dongle_FW_ver was already set from the ACK_GET_INFO reply that started this
                    // query. The handler is asked for the upgrade dialog only once per connection,
                    // and must be set.
                    if(!isSendMessage)
                        if(THLApp.fwVersion(App.Current_FW_ver) > THLApp.fwVersion(App.Dongle_FW_ver))
                        {
	                    	mHandler.sendEmptyMessage(MSG_UPGRADE_DIALOG);
	                    	isSendMessage = true;
                        }
                }
        };

        // Only logs each byte of the value that was written to the descriptor.
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        	for(int i = 0; i < descriptor.getValue().length;i++){
        		int data = descriptor.getValue()[i];
        		Log.d("ted", "onDescriptorWrite" + data);
        	}
        };
    	
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Stored before the switch so isBLEDongleConnected reflects the new state right away.
            mBLEConnectState = newState;
            switch (mBLEConnectState) {
            case BluetoothProfile.STATE_CONNECTING:
                THLLog.d("BTDM", "onConnectionStateChange(" + status + ", STATE_CONNECTING)");
                break;
            case BluetoothProfile.STATE_CONNECTED:
                // On connect: save the address, record the device name, restart the loop, refill
                // the retry budget and start service discovery, whose result arrives in
                // onServicesDiscovered. The firmware fields are cleared for the new session.
                THLApp.Config.DongleAddress = mBTAddress;
                THLApp.Config.saveSettings();
                THLApp.DeviceName = gatt.getDevice().getName();
                startBLEDongleLoop();
                mReconnectCount = THLApp.Config.autoConnectBTCount;
                gatt.discoverServices();
                ClearInfo();
                THLLog.d("BTDM", "STATE_CONNECTED");
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                THLLog.d("BTDM", "onConnectionStateChange(" + status + ", STATE_DISCONNECTING)");
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                // Stops the loop and closes the client; the reconnect thread, if its count is
                // above zero, calls connectGatt again on its next 2 s tick.
                stopBLEDongleLoop();
                if (mBLEGatt != null) mBLEGatt.close();
                THLLog.d("BTDM", "STATE_DISCONNECTED");

                if (mHandler != null) {
                    mHandler.obtainMessage(THLApp.MSG_DONGLE_CONNECTED_FINISH).sendToTarget();
                }
                break;
            default:
                THLLog.d("BTDM", "onConnectionStateChange(" + status + ", " + newState + ")");
                break;
            }
        }
        
        // Selects the service for the configured variant, takes the OAD handles if present, fills
        // the four characteristic handles and tells the handler the connection is ready. It then
        // either starts the auth exchange (PenPower or iShowPin service) or sends CMD_GET_INFO
        // (plain service). Both continue in the read callback.
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	BluetoothGattService gattService;  
                if (THLApp.Config.supportPenPower) {
                	gattService = gatt.getService(UUID_SERVICE_PENPOWER);
                } else if (THLApp.Config.supportiShowPin) {
                	gattService = gatt.getService(UUID_SERVICE_ISHOWPIN);
                } else {
                	gattService = gatt.getService(UUID_SERVICE);
                }
            	OADService = gatt.getService(UUID_OAD_SERVICE);
            	Log.d("ted", "service:" + gattService + ", OAD service:" + OADService);
            	if(OADService != null){
                	OADDataChar = OADService.getCharacteristic(UUID_OAD_DATA);
                	OADConfChar = OADService.getCharacteristic(UUID_OAD_CONF);
            	}
                if (gattService != null) {
                    // Set from the plain UUID first; every branch below then overwrites it with
                    // its own command UUID.
                    mBLECmdChar = gattService.getCharacteristic(UUID_CMD_CHAR);
                    
                    if (THLApp.Config.supportPenPower) {
                        mBLEKbdChar = gattService.getCharacteristic(UUID_KBD_CHAR_PENPOWER);
                        mBLEMsChar = gattService.getCharacteristic(UUID_MS_CHAR_PENPOWER);
                        mBLECCChar = gattService.getCharacteristic(UUID_CC_CHAR_PENPOWER);
                        mBLECmdChar = gattService.getCharacteristic(UUID_CMD_CHAR_PENPOWER);
                    }else if (THLApp.Config.supportiShowPin) {
                        mBLEKbdChar = gattService.getCharacteristic(UUID_KBD_CHAR_ISHOWPIN);
                        mBLEMsChar = gattService.getCharacteristic(UUID_MS_CHAR_ISHOWPIN);
                        mBLECCChar = gattService.getCharacteristic(UUID_CC_CHAR_ISHOWPIN);
                        mBLECmdChar = gattService.getCharacteristic(UUID_CMD_CHAR_ISHOWPIN);
                    }
                    else {
                        mBLEKbdChar = gattService.getCharacteristic(UUID_KBD_CHAR);
                        mBLEMsChar = gattService.getCharacteristic(UUID_MS_CHAR);
                        mBLECCChar = gattService.getCharacteristic(UUID_CC_CHAR);
                        mBLECmdChar = gattService.getCharacteristic(UUID_CMD_CHAR);
                    }
                    
                    if (THLApp.Config.supportPenPower) {
                    	
                    }
                    
                    if (mBLEKbdChar == null) {
                        THLLog.d("btdm", "getCharacteristic(UUID_KBD_CHAR) - failed");
                    }
                    if (mBLEMsChar == null) {
                        THLLog.d("btdm", "getCharacteristic(UUID_MS_CHAR) - failed");
                    }
                    if (mBLECCChar == null) {
                        THLLog.d("btdm", "getCharacteristic(UUID_CC_CHAR) - failed");
                    }
                    if (mBLECmdChar != null) {
                        // Default write type means write with response, which makes
                        // onCharacteristicWrite fire and triggers the read-back of the reply.
                        mBLECmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }
                    else {
                        THLLog.d("btdm", "getCharacteristic(UUID_CC_CHAR) - failed");
                    }
                    
                    if (mHandler != null) {
                        mHandler.obtainMessage(THLApp.MSG_DONGLE_CONNECTED_FINISH).sendToTarget();
                    }
                    
                    // Byte 0, the tag, is never XORed because each loop starts at 1; with key
                    // 0x50, a random byte 0x35 goes out as 0x65.
                    byte[] authotwr = generateAuthData();
                    
                    if (THLApp.Config.supportPenPower) {
                        for (int i = 1; i < 20; i++) {
                            authotwr[i] ^= (byte)(mPenPowerAuthKey & 0xFF);
                        }
                    }else if (THLApp.Config.supportiShowPin) {
                        for (int i = 1; i < 20; i++) {
                            authotwr[i] ^= (byte)(miShowPinAuthKey & 0xFF);
                        }
                    }
                    else {
                        for (int i = 1; i < 20; i++) {
                            authotwr[i] ^= (byte)(mTHLAuthKey & 0xFF);
                        }
                    }
                    // The choice depends on the UUID of the service actually found, so the plain
                    // service only gets the info request.
                    if(!gattService.getUuid().equals(UUID_SERVICE)){
                    	__cmdData(authotwr);
                    }else{
                    	byte[] info = new byte[1];
                    	info[0] = (byte) CMD_GET_INFO;
                    	__cmdData(info);
                    }
                    THLLog.d("btdm", "onServicesDiscovered(GATT_SUCCESS)");
                }
                
                THLLog.d("BTDM", "onServicesDiscovered(GATT_SUCCESS)");
            }
            else {
                THLLog.d("BTDM", "onServicesDiscovered(" + status + ")");
            }
        };
        
        // Every write completion sets isAck, which lets the key loop continue, and records
        // timespeed. A completed write to the command characteristic is followed by a read of it
        // to collect the dongle's reply. Writes to the OAD conf characteristic are counted.
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            THLLog.d("btdm", "onCharacteristicWrite(" + status + ")");
            if (mBLECmdChar!=null && characteristic.getUuid().compareTo(mBLECmdChar.getUuid()) == 0) {
                mBLEGatt.readCharacteristic(mBLECmdChar);
                Log.d("btdm", "onCharacteristicWrite, mBLEGatt.readCharacteristic(mBLECmdChar)" );
                Log.d("btdm", "onCharacteristicWrite data" + Util.toHexString(characteristic.getValue()));
            }
            
            if (OADDataChar!=null && characteristic.getUuid().compareTo(OADDataChar.getUuid()) == 0) {
            	Log.d("info", "onCharacteristicWrite data" + Util.toHexString(characteristic.getValue()));
            }
            
            if (OADConfChar!=null && characteristic.getUuid().compareTo(OADConfChar.getUuid()) == 0) {
            	count ++;
            }
            
            isAck = true;
            time_ack = System.currentTimeMillis();
            timespeed = time_ack - time_cmd;
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
        
 // Handles successful reads of the command characteristic according to the reply's first byte.
 // 0x20 carries dataB1, op_indexB, dataA2 and resultA in bytes 1-4. 0x21 marks verification as
 // passed. ACK_GET_INFO carries the version and starts the OAD query. Any other value marks the
 // device as not verified.
 public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			THLLog.d("btdm", "onCharacteristicRead(" + status + ")");
				if(status == BluetoothGatt.GATT_SUCCESS){
					if (mBLECCChar != null && characteristic.getUuid().compareTo(mBLECCChar.getUuid()) == 0) {
						byte[] data;
						data = characteristic.getValue();
						THLLog.d("btdm", "CC Data(" + Util.toHexString(data) + ")");
					} else if (characteristic.getUuid().compareTo(mBLECmdChar.getUuid()) == 0) {
						byte[] data;
						data = characteristic.getValue();
						if ((data[0]&0xFF) == 0x20) {
							dataB1 = data[1];
							op_indexB = data[2];
							dataA2 = data[3];
							resultA = data[4];
							// With dataA1 0x35, op_indexA 7 and dataA2 0x0F the expected resultA
							// is 0x3A; on a mismatch no second frame is sent and the exchange
							// stops there.
							if ((genNewData(dataA1, (op_indexA & 0xFF),
									(dataA2 & 0xFF)) & 0xFF) == (resultA & 0xFF)) {
								byte[] authmd = generateAuthSecondData();
								if (THLApp.Config.supportPenPower) {
									for (int i = 1; i < 20; i++) {
										authmd[i] ^= (byte) (mPenPowerAuthKey & 0xFF);
									}
								} else if (THLApp.Config.supportiShowPin) {
									for (int i = 1; i < 20; i++) {
										authmd[i] ^= (byte) (miShowPinAuthKey & 0xFF);
									}
								} else {
									for (int i = 1; i < 20; i++) {
										authmd[i] ^= (byte) (mTHLAuthKey & 0xFF);
									}
								}
								__cmdData(authmd);
							}
						}else if ((data[0]&0xFF) == 0x21) {
							VerifySuccess = true;
						}else if ((data[0]&0xFF) == ACK_GET_INFO){
							// Both version bytes are joined as signed decimals, so 1 and 5 give
							// "1.5".
							App.Dongle_FW_ver = data[1]+ "."+ data[2];
							Log.d("ted", App.Dongle_FW_ver);
							// A dongle without the OAD service reports no image.
							if (OADDataChar != null) {
								EnableNotification(true);
								try {
									// These sleeps block the callback thread; the pauses give the
									// descriptor write and the first data write time to finish
									// before the next GATT operation, because the client carries
									// one operation at a time.
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								byte[] oadData = new byte[1];
								OADDataChar.setValue(oadData);
								mBLEGatt.writeCharacteristic(OADDataChar);
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// The value 0 followed by 1 is written to the OAD data
								// characteristic; the notification that follows is parsed in
								// onCharacteristicChanged.
								oadData = new byte[]{1};
								OADDataChar.setValue(oadData);
								mBLEGatt.writeCharacteristic(OADDataChar);
							}
						}else {
							VerifySuccess = false;
							Log.d("btdm","this is not our device.");
						}
					}
				}
					super.onCharacteristicRead(gatt, characteristic, status);
			}

    };

    /**
     * Requires OADDataChar to be set. It turns local notification delivery on or off and writes
     * the matching value to the configuration descriptor; if that descriptor is missing, nothing
     * is changed.
     */
    public void EnableNotification(boolean flag)
    {
    	NotifyDES = OADDataChar.getDescriptor(UUID_NOTIFY_DES);
    	if(NotifyDES != null)
    	{
    		mBLEGatt.setCharacteristicNotification(OADDataChar, flag);
    		if(flag)
    			NotifyDES.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    		else
    			NotifyDES.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    		mBLEGatt.writeDescriptor(NotifyDES);
    	}
    	
    }
        
    public void CountClear(){
    	count = 0;
    }
    
    /**
     * Resets the firmware fields to empty values and allows the upgrade message to be sent again;
     * run on every new connection.
     */
    public void ClearInfo(){
    	App.FW_ver = 0;
        App.FW_type = ' ';
        App.FW_data_len = 0;
        App.Dongle_FW_ver = "0.0";
        isSendMessage = false;
    }
    
    /**
     * Every 2 s, while attempts remain and an address is set, it checks the link. When connected
     * it skips the tick without spending an attempt. Otherwise it posts MSG_DONGLE_RECONNECTING,
     * and only when fully disconnected does it close the old client, reconnect and spend one
     * attempt. When the count reaches zero it posts MSG_DONGLE_CONNECTED_FINISH. Example: with 3
     * attempts and no dongle, there are three connectGatt calls about 2 s apart, then the finish
     * message.
     */
    Runnable runAutoReconnect = new Runnable() {

        public void run() {
            while (mReconnectCount > 0 && mBTAddress != null && mBTAddress.length() != 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // disconnectBLEDongle wakes the thread to end it.
                    break;
                }
                if (mBLEConnectState == BluetoothProfile.STATE_CONNECTED) {
                    continue;
                }
                if (mHandler != null) {
                    mHandler.obtainMessage(THLApp.MSG_DONGLE_RECONNECTING).sendToTarget();
                }
                if (mBLEConnectState == BluetoothProfile.STATE_DISCONNECTED) {
                    THLLog.d("BTDM", mReconnectCount + " connecting(" + mBTAddress + ")");
                    
                    // Closing the previous client before connectGatt keeps only one GATT client
                    // open; when isAppclose is set, no new connection is made but the attempt is
                    // still counted.
                    if (mBLEGatt != null) mBLEGatt.close();
                    if(!THLApp.isAppclose)
                    	mBLEGatt = mBLEDevice.connectGatt(App.getApplicationContext(), false, mGattCallback);
                    mReconnectCount--;
                }
                
                if (mReconnectCount <= 0 ){
                    if (mHandler != null) {
                        mHandler.obtainMessage(THLApp.MSG_DONGLE_CONNECTED_FINISH).sendToTarget();
                    }
                }
            }
            THLLog.d("BTDM", "Reconnect stopped");
        }
    };

}
