/*
 * Runs a background Bluetooth LE scan loop that watches for devices named App_Name and, once one
 * is close enough, asks the user in a system-level dialog whether to launch the package
 * Package_iReemo2. A Handler drives the loop: MSG_START_SCAN and MSG_STOP_SCAN post each other, so
 * scanning runs for 180 ms and then pauses for 80 ms, while MSG_CLEAR_LIST empties the candidate
 * list every 2100 ms. Each scan result passes through AverageRssi, which keeps a five-reading
 * history per address, and onLeScan adds or counts the device in miReemo2s when that average is at
 * least -55. At a scan stop, checkForStartApp takes the first repeat sighting and shows the
 * dialog, and the loop stays paused until a button restarts it.
 */
package com.ZenlaVan.BLE;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.ZenlaVan.BLE.iReemo2.ui.THLApp;
import com.ZenlaVan.Util.THLLog;

import java.util.ArrayList;
import java.util.List;

public class ScanService extends Service 
						 implements BluetoothAdapter.LeScanCallback {
	// >>> Settings
	
	final String App_Name = "iReemo2 TVBOX"; 
	final String Package_iReemo2 = "com.ZenlaVan.BLE.iReemo2_TVBOX";
	
	/**
	 * Message codes for mHandler; each case posts its own follow-up, so removing pending messages
	 * is how the cycle is halted.
	 */
	final int MSG_START_SCAN 	= 1000;
	final int MSG_STOP_SCAN 	= 1001;
	final int MSG_CLEAR_LIST 	= 1002;
	
	/**
	 * Delays in milliseconds for sendEmptyMessageDelayed: 180 ms scanning, 80 ms idle, and a 2100
	 * ms window in which a device must qualify twice before the list is cleared.
	 */
	final int TIME_FOR_SCAN = 180;
	final int TIME_FOR_STOP_SCAN = 80;
	final int TIME_FOR_CLEAR_LIST = 2100;
	
	/**
	 * Minimum averaged RSSI in dBm; readings are negative, so -50 passes and -60 does not.
	 */
	final int RSSI_FOR_AUTO_EXEC = -55;
	
	/**
	 * A new entry starts at cnt 0 and gains one for each later qualifying result, so a value of 1
	 * needs two qualifying results within one clear window.
	 */
	final int RSSI_CNT = 1;
	
	// <<< Settings
	
	BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
	
	// iBeacon
	class IReemo2Info {
		BluetoothDevice device;
		/**
		 * Counts qualifying results after the one that created the entry; it is reset only when
		 * MSG_CLEAR_LIST discards the entry.
		 */
		int cnt;
		
		public IReemo2Info(BluetoothDevice dev) {
			device = dev;
			cnt = 0;
		}
	};
	
	/**
	 * Candidate devices, with at most one entry per address.
	 */
	List<IReemo2Info> miReemo2s = new ArrayList<IReemo2Info>();
	
	/**
	 * Set before the dialog is shown and cleared by either button; while it is set, alertStartApp
	 * returns without building a second dialog.
	 */
	boolean mIsDlgShowing = false;
	//setting time for alert dialog when user doesn't do anything in a period of time
	boolean mIsScanning = false;
	/**
	 * The Cancel button clears this for restarttime ms (300000, five minutes); while it is false,
	 * a scan stop skips checkForStartApp.
	 */
	boolean timesup = true;
	long restarttime = 300000;
	
	/**
	 * Fixed tables for AverageRssi: up to strsize (5) addresses with recordnum (5) readings each;
	 * RSSIcount[k] counts the filled slots of row k, and iReemo2num counts the registered
	 * addresses.
	 */
	int strsize = 5;
	int count = 0;
	int iReemo2num = 0;
	int recordnum = 5;
	/**
	 * Shares its name with the method that fills it; 0 means no average is available yet.
	 */
	int  AverageRssi = 0;
	String ibeaconstraddress[] = new String[strsize];
	int RSSIcount[] = new int[strsize];
	int RSSIRecord[][] = new int[strsize][recordnum];
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public ScanService() {
		super();
	}
	
	/**
	 * Declares no methods, so a bound client gets only the connection.
	 */
	private final IScanService.Stub mBinder = new IScanService.Stub() {
	};
	
	/**
	 * Stops any scan and cancels all three pending messages first, so repeated calls never leave
	 * two overlapping cycles; true then restarts both the scan loop and the clear-list timer at
	 * once.
	 */
	void _enable_auto_connect(boolean enable) {
		mBTAdapter.stopLeScan(this);
		
		mHandler.removeMessages(MSG_START_SCAN);
		mHandler.removeMessages(MSG_STOP_SCAN);
		mHandler.removeMessages(MSG_CLEAR_LIST);
		
		if (enable) {
			// auto scan then auto connect
			mHandler.sendEmptyMessage(MSG_START_SCAN);
			
			mHandler.sendEmptyMessageDelayed(MSG_CLEAR_LIST, TIME_FOR_CLEAR_LIST);
		}
	}
	
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		THLLog.d("BLEServ", "scan(rssi:" + rssi + ")");
		boolean exist = false;
		
		// Must run before the check below, which reads the field this call fills.
		AverageRssi(device, rssi);
		// getName() may return null; calling equals on the constant then gives false instead of
		// throwing.
		if (App_Name.equals(device.getName())) {
			// AverageRssi stays 0 until the device has recordnum readings to average.
			if(0 != AverageRssi && RSSI_FOR_AUTO_EXEC <= AverageRssi){
				IReemo2Info iReemo2 = new IReemo2Info(device);
				exist = false;
				
				// A known address only has its count raised; otherwise the new entry joins the
				// list with cnt 0.
				for (IReemo2Info i : miReemo2s) {
					if (device.getAddress().equals(i.device.getAddress())) {
						i.cnt++;
						exist = true;
						break;
					}
				}
				
				if (!exist) {
					miReemo2s.add(iReemo2);
				}
			}
		}
		// Required because the method accumulates into this field with +=, so without the reset
		// sums would carry over between results.
		AverageRssi = 0;
	}
	
	@Override
	public void onCreate() {
		THLLog.d("BLEServ", "onCreate()");
		
		// mHandler runs the posted start message only after onCreate returns, so initial has
		// already put "" in the address slots; AverageRssi would otherwise call equals on null
		// slots.
		_enable_auto_connect(true);
		initial();
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		THLLog.d("BLEServ", "onStartCommand()");
		
		// Every start command resets the cycle; START_STICKY asks the system to recreate the
		// service if it is killed.
		_enable_auto_connect(true);
		
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		THLLog.d("BLEServ", "onDestroy()");
		
		_enable_auto_connect(false);
		
		super.onDestroy();
	}
	
	Handler mHandler = new Handler() {
	  public void handleMessage(Message msg) {

	    switch (msg.what) {
	      case MSG_START_SCAN: {
	        // Posted before the checks, so the cycle keeps ticking while Bluetooth is off or the
	        // target app is in front, and scanning resumes on a later tick.
	        sendEmptyMessageDelayed(MSG_STOP_SCAN, TIME_FOR_SCAN);

	        if (mBTAdapter.isEnabled()) {
	          if (!isActiviting(Package_iReemo2)) {
	            mIsScanning = true;
	            mBTAdapter.startLeScan(ScanService.this);
	          }
	        }
	      } break;

	      case MSG_STOP_SCAN: {
	        sendEmptyMessageDelayed(MSG_START_SCAN, TIME_FOR_STOP_SCAN);

	        if (mIsScanning) {
	          if (mBTAdapter.isEnabled()) {
	            mBTAdapter.stopLeScan(ScanService.this);

	            // A stop during the five-minute Cancel window still ends the scan but offers no
	            // dialog.
	            if (timesup) {
	              Log.d("test", "check");
	              checkForStartApp();
	            }
	          }
	        }
	      } break;

	      case MSG_CLEAR_LIST:
	        // Reschedules itself, so the list is emptied at a fixed 2100 ms interval.
	        sendEmptyMessageDelayed(MSG_CLEAR_LIST, TIME_FOR_CLEAR_LIST);
	        miReemo2s.clear();
	        
	        break;
	    }

	    super.handleMessage(msg);
	  }
	};
	
	/**
	 * Does nothing while the target package is in the foreground or THLApp.isPause is true.
	 * Otherwise, the first entry with cnt of at least RSSI_CNT stops the scan loop and raises the
	 * dialog for that address.
	 */
	void checkForStartApp() {
	  if (!isActiviting(Package_iReemo2)) {
	      if (THLApp.isPause == true) {
	        return;
	      }

	    for (IReemo2Info i : miReemo2s) {
	      if (RSSI_CNT <= i.cnt) {
	        THLLog.d("BLEServ", "start app");
	        // Only a dialog button posts these messages again, so the loop stays stopped while the
	        // dialog is up.
	        mHandler.removeMessages(MSG_START_SCAN);
	        mHandler.removeMessages(MSG_STOP_SCAN);
	        mBTAdapter.stopLeScan(this);
	        
	        alertStartApp(App_Name, Package_iReemo2, i.device.getAddress());
	        
	        // Restarting the timer clears the list a full 2100 ms after the dialog appears.
	        mHandler.removeMessages(MSG_CLEAR_LIST);
	        mHandler.sendEmptyMessageDelayed(MSG_CLEAR_LIST, TIME_FOR_CLEAR_LIST);
	        
	        break;
	      }
	    }
	  }
	}
	
	
	/********************************/
	boolean isActiviting(String packageName) {
        // Returns true only when a running process has exactly this name and FOREGROUND
        // importance; a null process list gives false.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        
        if (procInfos != null) {
            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
	            if (procInfo.processName.equals(packageName)) {
	            	if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
               	 		return true;
                	}
	            }
	        }
        }
       
        return false;
	}
	
	public void alertStartApp(String appName, final String packageName, final String macAddr) {
		  if (mIsDlgShowing) {
		    return;
		  }
		    
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    
		  // Not cancelable, so only the two buttons dismiss it, and both of them restart scanning.
		  builder.setCancelable(false);
		  builder.setTitle("Start " + appName);
		  builder.setMessage("Do you want to start App: " + appName + " ?");
		  builder.setPositiveButton("Start",
		  new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		      // Null when the package is not installed or has no launcher activity; in that case
		      // the button only restarts scanning.
		      Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
		      if (intent != null) {
		        // Starting an activity from a Service context requires NEW_TASK.
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        intent.putExtra("IREEMO2_MAC_ADDR", macAddr);
		        startActivity(intent);
		      }
		        
		      // continue scan
		      mHandler.sendEmptyMessage(MSG_START_SCAN);
		      dialog.dismiss();
		      mIsDlgShowing = false;
		    }
		  });
		  builder.setNegativeButton("Cancel",
		  new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		      // continue scan
		      mHandler.sendEmptyMessage(MSG_START_SCAN);
		      dialog.dismiss();
		      mIsDlgShowing = false;
		      timesup=false;
		      // Counts down restarttime in 1000 ms ticks; onFinish sets timesup back to true so
		      // checks at scan stops resume.
		      new CountDownTimer(restarttime, 1000){
		    	  public void onTick(long millisUntilFinished) {
		    		Log.d("test",String.valueOf(millisUntilFinished));
		    	  }
		    	  public void onFinish() {
		    		  timesup=true;
		    		  Log.d("test","finish");
		    		  
		    	  }
		    	  
		      }.start();
		      
		    }
		  });
		    
		  // Set before show, so a call made while the dialog is displayed returns early.
		  mIsDlgShowing = true;
		  AlertDialog alert = builder.create();
		  // A Service has no activity window, so the dialog uses a system alert window type to
		  // appear over other apps.
		  alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		  alert.show();
	}
	
	/**
	 * An empty string marks a free address slot for AverageRssi; counts and readings start at
	 * zero.
	 */
	public void initial(){
		for(int i = 0;i < strsize;i++){
			ibeaconstraddress[i] = "";
			RSSIcount[i] = 0;
		}
			
		for(int k = 0;k < strsize;k++){
			for(int l = 0 ;l<recordnum;l++){
				RSSIRecord[k][l] = 0;
			}
		}
	}
	
	/**
	 * Only for devices named App_Name. The reading that fills the row of this address is averaged
	 * with the four before it; later readings shift the row left, are appended and averaged. For
	 * example, -50,-52,-54,-56,-58 plus -60 becomes -52..-60, and -280/5 gives -56. Integer
	 * division truncates toward zero.
	 */
	public void AverageRssi(BluetoothDevice device,int rssi){
		if((App_Name.equals(device.getName()))){
			Log.d("BLEServ2", device.getAddress() + ":" + rssi);
			
			for(int i = 0 ; i < strsize; i++){
				// Only the first empty slot is considered. Slot 0 takes the address outright, and
				// a later slot takes it only if no slot already holds it. Once all five slots are
				// taken, a new address is never stored or averaged.
				if(ibeaconstraddress[i].equals("") && (i==0) ){//save first address
					ibeaconstraddress[i] = device.getAddress();
					iReemo2num++;
					break;
				}
				if(ibeaconstraddress[i].equals("") && (i>=1) ){//save next address if it is not stored yet
					for(int j = 0 ; j < strsize ; j++){
                        if(ibeaconstraddress[j].equals(device.getAddress()) ){
                        	count++;
                        }	
                    }
					if(count==0){
					    ibeaconstraddress[i] = device.getAddress();
					    iReemo2num++;
					}
					count = 0;
                    break;
                }
            }
			//record rssi for the matching address until its table is full
			boolean stored = false;
			// stored marks that this reading already went into the row, so the shift below is
			// skipped for it.
			for(int k = 0 ; k <strsize ; k++){
                if(ibeaconstraddress[k].equals(device.getAddress())  && (RSSIcount[k] < recordnum) ){
                    RSSIRecord[k][RSSIcount[k]] = rssi ;
                    RSSIcount[k]++;
                    stored = true;
                }
            }
			//average the matching address's full table, shifting in the new rssi unless it was just stored
            for(int k = 0 ; k <iReemo2num ; k++){
                if (ibeaconstraddress[k].equals(device.getAddress()) && RSSIcount[k] == recordnum){
                    for (int l = 0 ; !stored && l<recordnum ; l++ ){
                        if (  l < (recordnum-1)  )
                        {
                            RSSIRecord[k][l] = RSSIRecord[k][(l+1)];
                        }else if (  l == (recordnum-1)   )
                        {
                            RSSIRecord[k][l] = rssi;
                        }
                    }
                    for (int l = 0 ; l<recordnum ;l++ ){
                        AverageRssi +=RSSIRecord[k][l];
                    }							
                    AverageRssi /= recordnum;
                }
            }			
		}		
	}
}
