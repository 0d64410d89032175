/*
 * Lets the user scan for BLE dongles and connect one. Turning the scan toggle on posts
 * MSG_LE_START_SCAN, which starts an LE scan and queues the toggle's switch-off after 10 s, while
 * onLeScan adds devices whose names start with a configured prefix. Tapping a listed device stops
 * the scan, disconnects the current dongle and connects the chosen address 500 ms later. Because
 * onCreate hands mHandler to the dongle manager, the result arrives there as
 * MSG_DONGLE_CONNECTED_FINISH, which closes the dialog and, on success, leaves the screen.
 * mIsScaningBle records whether a scan is running and guards both the start and stop paths.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ZenlaVan.BLE.iReemo2.BLEDongleManager;
import com.ZenlaVan.BLE.iReemo2_TVBOX.R;
import com.ZenlaVan.Util.THLLog;

public class UIBLEList extends Activity implements BluetoothAdapter.LeScanCallback {
	/**
	 * Kept apart from THLApp's 10000-range codes because the same handler receives both.
	 */
	final int MSG_LE_START_SCAN = 20000, MSG_LE_STOP_SCAN = 20001, MSG_UPDATE_LIST = 20002, MSG_TBTN_SCAN_ON_OFF = 20003;
	final int TIME_FOR_SCAN_LE = 10000; // 10 seconds.

	THLApp App = null;
	BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
	BLEDongleManager DongleMgr = THLApp.getDongleManager();
	ListView mListView = null;
	BLEListAdapter mListAdapter = null;
	ProgressDialog mPDSearch = null, mPDConnect = null;

	String mBLEDongleName = "", mBLEDongleAddress = "";
	boolean mIsScaningBle = false;
	ToggleButton mTBtnScan = null;

	@SuppressWarnings("deprecation")
	public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		if (null == device) {
			return;
		}
		final String devName = device.getName();
		final String devAddr = device.getAddress();

		THLLog.d("DEBUG",
				"Found Device(" + ((null == devName) ? "NULL" : devName) + "), (" + devAddr + ")");

		String[] supportNames = null;
		// supportPenPower picks which set of name prefixes counts as a supported dongle.
		if (App.Config.supportPenPower) {
			supportNames = App.Config.penPowerBLENames;
		} else {
			supportNames = App.Config.thlBLENames;
		}

		// Devices with no name or no address are dropped before matching.
		if ((null == devName) || (devName.length() <= 0) || (null == devAddr) || (devAddr.length() <= 0)) {
			return;
		}

		// The first matching prefix adds a new-devices separator item and the device. The break
		// stops a device that matches several prefixes from being added more than once per
		// callback.
		for (String name : supportNames) {
			if (devName.startsWith(name)) {
				THLLog.d("DEBUG", "add new device to list. (" + devName + "), (" + device.getType() + "), (" + devAddr
						+ "), (" + (new String(scanRecord)) + ")");
				mListAdapter.addItem(new ListItem(ListItem.Type.SeparatorNewDevices));
				mListAdapter.addItem(new ListItem(device));
				mHandler.obtainMessage(MSG_UPDATE_LIST).sendToTarget();
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ui_ble_list);

		App = THLApp.getApp();
		// Registering mHandler makes the dongle manager's messages, including the connection
		// result, arrive here.
		DongleMgr.setHandler(mHandler);

		THLLog.d("DEBUG", "new BTListAdapter(this)");
		THLApp.DongleMgr.disableAutoConnect();

		mListAdapter = new BLEListAdapter(this);
		mListView = (ListView) findViewById(R.id.bl_list);
		mListView.setAdapter(mListAdapter);

		mTBtnScan = (ToggleButton) findViewById(R.id.bl_search);
		mTBtnScan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mHandler.obtainMessage(MSG_LE_START_SCAN).sendToTarget();
				} else {
					mHandler.obtainMessage(MSG_LE_STOP_SCAN).sendToTarget();
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListItem item = (ListItem) mListAdapter.getItem(position);
				// Only Normal items with a non-empty address in text2 start a connection.
				// Separators and items without an address are only logged.
				if ((null != item) && (ListItem.Type.Normal == item.type) && (null != item.text2)
						&& (0 != item.text2.length())) {
					THLLog.d("DEBUG", "click item(" + item.text1 + ", " + item.text2 + "):" + position);

					if (mIsScaningBle) {
						mIsScaningBle = false;
						mBTAdapter.stopLeScan(UIBLEList.this);
						// Unchecking the toggle posts MSG_LE_STOP_SCAN, which finds mIsScaningBle
						// already cleared and does nothing.
						mTBtnScan.setChecked(false);
					}


					DongleMgr.disconnectBLEDongle();

					// prevent ListView click trigger again.
					mListView.setEnabled(false);

					if (!mPDConnect.isShowing()) {
						mPDConnect.show();
					}

						// Kept in a field because the delayed connect and the result toasts both
						// read it.
						mBLEDongleAddress = item.text2;
						if (null != mBLEDongleAddress && 0 < mBLEDongleAddress.length()) {
							// delay some time for ProgressDialog; the result arrives as
							// MSG_DONGLE_CONNECTED_FINISH, which re-enables the list and closes mPDConnect.
							mHandler.postDelayed(new Runnable() {
								public void run() {
									DongleMgr.connectBLEDongle(mBLEDongleAddress, 1);
								}
							}, 500);
						}
				} else {
					if (null == item) {
						THLLog.d("DEBUG", "item(null), position(" + position + ")");
						return;
					}
					if (ListItem.Type.Normal != item.type) {
						THLLog.d("DEBUG", "item(" + item.text1 + ") is a sepatator.");
					} else {
						THLLog.d("DEBUG", "item(" + item.text1 + "), address not found.");
					}
				}
			}
		});

		// A dongle that is already connected is listed under the bond separator, ahead of any scan
		// results.
		if (DongleMgr.isBLEDongleConnected()) {
			mListAdapter.addItem(new ListItem(ListItem.Type.SeparatorBondDevices));
			mListAdapter.addItem(new ListItem(DongleMgr.getBLEDongleName(), DongleMgr.getBLEDongleAddress()));
		}

		mPDSearch = new ProgressDialog(this);
		mPDSearch.setMessage("Searching...");
		mPDSearch.setCancelable(false);
		// Cancel dismisses the dialog, then unchecks the toggle 500 ms later. The toggle's
		// listener posts MSG_LE_STOP_SCAN, which ends the scan.
		mPDSearch.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				mPDSearch.dismiss();
				Message msg = new Message();
				msg.what = MSG_TBTN_SCAN_ON_OFF;
				msg.arg1 = 0;
				mHandler.sendMessageDelayed(msg, 500);
			}
		});

		mPDConnect = new ProgressDialog(this);
		mPDConnect.setMessage("Connecting...");
		mPDConnect.setCancelable(false);
		// Cancel only closes the dialog and unlocks the list.
		mPDConnect.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				mPDConnect.dismiss();
				mListView.setEnabled(true);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		THLApp.TopActivity = this;

		// Same orientation rule as THLApp.rotateActivity, applied each time the screen comes to
		// the front.
		if (THLApp.Config.isHeadSetPlugged && THLApp.Config.enableLaserPoint && THLApp.Config.isRot180Degree) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Resuming restarts scanning. A running scan is toggled off, any scan is stopped, and the
		// toggle is checked again 500 ms later, which posts MSG_LE_START_SCAN. With Bluetooth off,
		// the toggle is unchecked and disabled instead.
		if (mIsScaningBle) {
			mTBtnScan.setChecked(false);
		}
		if (mBTAdapter.isEnabled()) {
			mBTAdapter.stopLeScan(this);

			Message msg = new Message();
			msg.what = MSG_TBTN_SCAN_ON_OFF;
			msg.arg1 = 1;
			mHandler.sendMessageDelayed(msg, 500);
		} else {
			mTBtnScan.setChecked(false);
			mTBtnScan.setEnabled(false);
		}
	}

	/**
	 * Created while the activity is built on the main thread, so with no looper argument it runs
	 * messages there. All list and dialog changes go through it.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_LE_START_SCAN:
				if (mBTAdapter.isEnabled() && !mIsScaningBle) {
					mIsScaningBle = true;
					// clearNewDevices drops earlier scan results before the new scan starts.
					mListAdapter.clearNewDevices();
					mListAdapter.notifyDataSetChanged();
					if ((null != mPDSearch) && !mPDSearch.isShowing()) {
						mPDSearch.show();
					}
					mBTAdapter.startLeScan(UIBLEList.this);
					// switch the scan toggle off once the scan period is over, dropping an earlier scan's.
					mHandler.removeMessages(MSG_TBTN_SCAN_ON_OFF);
					Message msgTBtnOff = new Message();
					msgTBtnOff.what = MSG_TBTN_SCAN_ON_OFF;
					msgTBtnOff.arg1 = 0;
					// After TIME_FOR_SCAN_LE the toggle is unchecked, and its listener posts
					// MSG_LE_STOP_SCAN.
					mHandler.sendMessageDelayed(msgTBtnOff, TIME_FOR_SCAN_LE);
					THLLog.d("DEBUG", "mBTAdapter.startLeScan");
				}
				break;

			case MSG_LE_STOP_SCAN:
				if (mBTAdapter.isEnabled() && mIsScaningBle) {
					mIsScaningBle = false;

					if ((null != mPDSearch) && mPDSearch.isShowing()) {
						mPDSearch.dismiss();
					}

					mBTAdapter.stopLeScan(UIBLEList.this);
					// Refreshes the list so that devices found during the scan are shown.
					mHandler.obtainMessage(MSG_UPDATE_LIST).sendToTarget();
					THLLog.d("DEBUG", "mBTAdapter.stopLeScan");
				}
				break;

			case MSG_UPDATE_LIST:
				mListAdapter.notifyDataSetChanged();
				break;

			case MSG_TBTN_SCAN_ON_OFF: {
				boolean isOn = (1 == msg.arg1);
				// arg1 1 checks the toggle and 0 unchecks it. setChecked calls the listener only
				// when the state changes, and the listener then posts the start or stop message.
				mTBtnScan.setChecked(isOn);
			}
				break;

			case THLApp.MSG_DONGLE_CONNECTED_FINISH:
				// The list is re-enabled whether or not the connection worked.
				mListView.setEnabled(true);
				if (mPDConnect.isShowing()) {
					mPDConnect.dismiss();
				}
				if (DongleMgr.isBLEDongleConnected()) {
					mBLEDongleName = DongleMgr.getBLEDongleName();
					Toast.makeText(UIBLEList.this, "Connected (" + mBLEDongleAddress + ")", Toast.LENGTH_SHORT).show();
					THLApp.forceVibrate(100);
					THLLog.d("DEBUG", "connected(" + mBLEDongleAddress + ")");
					// On success the screen closes through onBackPressed, which also stops any
					// running scan.
					onBackPressed();
				} else {
					Toast.makeText(UIBLEList.this, "Failed (" + mBLEDongleAddress + ")", Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onBackPressed() {
		THLLog.d("DEBUG", "onBackPressed()");
		// Stops a running scan before finishing, so scan callbacks end once the screen closes.
		if (mBTAdapter.isEnabled() && mIsScaningBle) {
			mIsScaningBle = false;
			mBTAdapter.stopLeScan(this);
		}
		if (mPDConnect.isShowing()) {
			mPDConnect.dismiss();
			mListView.setEnabled(true);
		}
		if (mPDConnect.isShowing()) {
			mPDConnect.dismiss();
		}
		finish();
		super.onBackPressed();
	}

}
