/*
 * Runs a firmware upgrade screen for a BLE dongle. On creation it compares app and dongle firmware
 * versions, loads the bundled image for the slot the dongle is not running, and parses its header
 * into ImageVer, Imagelen, ImageType and Imageuid. Confirming the dialog writes the image header
 * to OADDataChar. A Timer then drives onBlockTimer every 20 ms, which sends one 16-byte block with
 * its index to OADConfChar and waits for BLEDongleMgr.isAck before advancing mProgInfo. A Handler
 * on the UI thread updates the progress text and reissues a stalled block write each second, and a
 * finish dialog appears only when every block has been sent.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ZenlaVan.BLE.iReemo2.BLEDongleManager;
import com.ZenlaVan.BLE.iReemo2_TVBOX.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class UIFWUpgrade extends Activity implements View.OnClickListener {
	
	private static final String FW_FILE_A = "A.bin";
	private static final String FW_FILE_B = "B.bin";
	THLApp App = null;
	BLEDongleManager BLEDongleMgr = THLApp.getDongleManager();

	public TextView  TVFWInfo = null;
	public TextView  TVImageInfo = null;
	public TextView  TVProgress = null;
	public TextView  TVHeadTitle = null;
	public Button BTNstart = null;
	final int MSG_TEXT_PROGRESS = 1001 ; 
	final int MSG_TEXT_ZERO = 1002 ; 
	final int MSG_RESEND_DATA = 1003;
	private ProgressBar mProgressBar;
	/**
	 * Largest image the screen holds: a header length of 0xFFFF gives 16383 blocks, whose last
	 * 16-byte block ends at byte 262128, still inside these 262144 bytes.
	 */
	private static final int FILE_BUFFER_SIZE = 0x40000;
    private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE]; // buffer store for image bytes
    private static final int HAL_FLASH_WORD_SIZE = 4;
    private static final int OAD_BLOCK_SIZE = 16;
    /**
     * Two bytes of block index precede each 16-byte block sent to OADConfChar.
     */
    private static final int OAD_BUFFER_SIZE = OAD_BLOCK_SIZE + 2;
    private static final int OAD_IMG_HDR_SIZE = 8;
    /**
     * Period in milliseconds of the fixed-rate timer that calls onBlockTimer.
     */
    private static final int PKT_INTERVAL = 20;
    private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
	byte[] ImageA ;
	byte[] Imageuid = new byte[4]; 
	int ImageVer = 0, Imagelen = 0;
	char ImageType = ' ';
	private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    // OAD queueing
    private class ProgInfo {
    	int iBytes = 0;
    	short iBlocks = 0;
    	short nBlocks = 0;
    	int iTimeElapsed = 0;
    	int mTick = 0;

    	void reset() {
	    	iBytes = 0;
	    	iBlocks = 0;
	    	iTimeElapsed = 0;
	    	mTick = 0;
	    	// Block count is Imagelen divided by 4, so a header length of 0x1000 gives 1024
	    	// blocks; reset must run after loadFile has set Imagelen.
	    	nBlocks = (short) (Imagelen / HAL_FLASH_WORD_SIZE);
    	}
    }
    private ProgInfo mProgInfo = new ProgInfo();
    private boolean isProgramming = false;
    private class ProgTimerTask extends TimerTask {
		@Override
		public void run() {
			if (isProgramming) {
				onBlockTimer();
			}
			
		}
    }
    /**
     * Keeps at most one delayed resend pending while onBlockTimer waits for an ack.
     */
    private boolean isFirstTimeSendMessage = true;
    /**
     * XOR byte applied by loadFile(String) to the scrambled range of the image.
     */
    byte mTHLAuthKey = (byte) 0x50;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
            	switch(msg.what) {
            	case MSG_TEXT_PROGRESS:    
            		// Integer percentage: 512 of 1024 blocks shows 50%. This runs here on the UI
            		// thread because onBlockTimer posts it from the timer thread.
            		TVProgress.setText(mProgInfo.iBlocks * 100 / mProgInfo.nBlocks + "%"); 
            		break; 
            	case MSG_TEXT_ZERO:
            		TVProgress.setText("0%"); 
            		BTNstart.setEnabled(true);
            		break;
            	case MSG_RESEND_DATA:
            		// The block still waits for its ack in onBlockTimer, which alone moves the counters.
            		BLEDongleMgr.mBLEGatt.writeCharacteristic(BLEDongleMgr.OADConfChar);
            		isFirstTimeSendMessage = true;
            		break;
            	default:
            		break;
            	}
            }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_fwupgrade);
		App = THLApp.getApp();
		TVFWInfo = (TextView) findViewById(R.id.tv_fw_info);
		TVImageInfo = (TextView) findViewById(R.id.tv_image_info);
		TVProgress = (TextView) findViewById(R.id.tv_progress);
		TVHeadTitle = (TextView) findViewById(R.id.header_title);
		BTNstart = (Button) findViewById(R.id.btn_upgrade);
		BTNstart.setOnClickListener(this);
		Button btn = (Button) findViewById(R.id.header_back);
		btn.setOnClickListener(this);

		// Compared field by field (major, then minor); the upgrade stays disabled unless
		// Current_FW_ver is strictly greater than Dongle_FW_ver.
		if(THLApp.fwVersion(App.Current_FW_ver)<= THLApp.fwVersion(App.Dongle_FW_ver)){
			BTNstart.setEnabled(false);
			BTNstart.setText("It is the last version");
		}
		// Loads the image for the slot the dongle is not running: a dongle on A gets B.bin and one
		// on B gets A.bin; any other type leaves the upgrade disabled.
		if(App.FW_type == 'A'){
			loadFile(FW_FILE_B, true);
		}else if(App.FW_type == 'B'){
			loadFile(FW_FILE_A, true);
		}else{
			Toast.makeText(UIFWUpgrade.this, "Can't upgrade,please reconnect dongle", Toast.LENGTH_LONG).show();
			BTNstart.setEnabled(false);
		}
		TVHeadTitle.setText("Upgrade");
		mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
	}
	@Override
	public void onBackPressed() {
		// Stops the block timer and clears isProgramming so queued ticks do nothing after leaving.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
        }
        if (mTimerTask != null ) {
        	mTimerTask.cancel();
        	mTimerTask = null;
        }
        isProgramming = false;
        mProgressBar.setProgress(0);
		super.onBackPressed();
	}
	@Override
	public void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		isProgramming = false;
		// Drops a pending resend so it does not write to the dongle after the screen is gone.
		mHandler.removeMessages(MSG_RESEND_DATA);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
			case R.id.btn_upgrade:
				if(BLEDongleMgr.isBLEDongleConnected()){
					DlgUpgrade();
				}else{
					Toast.makeText(UIFWUpgrade.this, "Dongle not be connected yet.", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.header_back:
				onBackPressed();
				break;
			default:
				break;
		}
	}

	private boolean loadFile(String filepath, boolean isAsset) {
        int i;
        InputStream stream;
        try {
            if (isAsset) {
                stream = getAssets().open(filepath);
            } else {
                File f = new File(filepath);
                stream = new FileInputStream(f);
            }
            // Reads until the buffer is full or the stream ends; bytes past a short file keep
            // their previous contents.
            for (int n = 0; n < mFileBuffer.length && 0 < (i = stream.read(mFileBuffer, n, mFileBuffer.length - n)); n += i);
            stream.close();
        } catch (IOException e) {
            TVImageInfo.setText("File open failed: " + filepath + "\n");
            return false;
        }
        // unscramble bytes 5000..10000 of the image
        for(i = 0 ; i < mFileBuffer.length ; i++) {
        	if( (i < 0x1388) || (0x2710 < i)) continue;
     	 	mFileBuffer[i] = (byte) ( (mFileBuffer[i] ^ mTHLAuthKey) & 0xff);
        }
        
        // Header fields are little-endian and lie below the XOR range, so they are read as stored:
        // bytes 03 00 give Ver 3, type 'B' (odd low bit) and ImageVer 1.
        int Ver = ((mFileBuffer[5]<<8) + (mFileBuffer[4]&0xff));
        int len =  (((mFileBuffer[7]&0xff)<<8)+(mFileBuffer[6]&0xff)) ;
        int imageType =(( Ver&0x01)==0x01)? 'B':'A'; 
    
        ImageVer = Ver>>1; Imagelen = len; ImageType = (char) imageType;
        // Bytes 8-11 are kept as the image uid for the header written by startProgramming.
        System.arraycopy(mFileBuffer, 8, Imageuid, 0, 4);
        return false;
    }
    
    private boolean loadFile(InputStream inputstream) {
        try {
            for (int n = 0, r; n < mFileBuffer.length && 0 < (r = inputstream.read(mFileBuffer, n, mFileBuffer.length - n)); n += r);
            inputstream.close();
        } catch (IOException e) {
            TVImageInfo.setText("File open failed:\n");
            return false;
        }
        // Parses the header as loadFile(String) does, without the XOR step.
        int Ver = ((mFileBuffer[5]<<8) + (mFileBuffer[4]&0xff));
        int len =  (((mFileBuffer[7]&0xff)<<8)+(mFileBuffer[6]&0xff)) ;
        int imageType =(( Ver&0x01)==0x01)? 'B':'A'; 
    
        ImageVer = Ver>>1; Imagelen = len; ImageType = (char) imageType;
        System.arraycopy(mFileBuffer, 8, Imageuid, 0, 4);
        return false;
    }
    
	private void startProgramming() {
        isProgramming = true;
        // Twelve bytes: raw header bytes 4-7, then the uid, with the last four left zero.
        byte buf[] = new byte[OAD_IMG_HDR_SIZE + 2 + 2];

        // Image header
        buf[0] = mFileBuffer[4];
        buf[1] = mFileBuffer[5];
        buf[2] = mFileBuffer[6];
        buf[3] = mFileBuffer[7];
        System.arraycopy(Imageuid, 0, buf, 4, 4);
        // The header goes to OADDataChar before the first block is sent on OADConfChar.
        BLEDongleMgr.OADDataChar.setValue(buf);
        BLEDongleMgr.mBLEGatt.writeCharacteristic(BLEDongleMgr.OADDataChar);

        // Initialize stats
        mProgInfo.reset();
        // Start the timer
		mTimer = new Timer();
		mTimerTask = new ProgTimerTask();
        // Ticks run on the Timer's single thread, so a tick that blocks waiting for an ack delays
        // the next ones instead of overlapping them.
        mTimer.scheduleAtFixedRate(mTimerTask, 0, PKT_INTERVAL);
	}
	
	/**
	 * Called directly on the timer thread when the dongle disconnects, or through runOnUiThread
	 * after the last block.
	 */
	private void stopProgramming() {
        BLEDongleMgr.CountClear();
        if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
        }
        if (mTimerTask != null ) {
        	mTimerTask.cancel();
        	mTimerTask = null;
        }
        
        isProgramming = false;
        mProgressBar.setProgress(0); // clear the Bar
        // Progress text and the start button are restored through the Handler, which runs on the
        // UI thread.
        mHandler.sendEmptyMessage(MSG_TEXT_ZERO);

        // The finish dialog appears only when every block went through; a disconnect midway just
        // resets the screen.
        if(mProgInfo.iBlocks == mProgInfo.nBlocks){
        	DlgUpgradeFinish();
        }

    }
	private void onBlockTimer() {
        if(!BLEDongleMgr.isBLEDongleConnected()) {
        	stopProgramming();
        }else {
			boolean success = false;
        	if (mProgInfo.iBlocks < mProgInfo.nBlocks) {
	            isProgramming = true;
	            // Block index goes little-endian in the first two bytes: block 300 (0x012C) is
	            // sent as 0x2C, 0x01, followed by its 16 image bytes.
	            mOadBuffer[0] = (byte) (mProgInfo.iBlocks & 0xff);
	            mOadBuffer[1] = (byte) (mProgInfo.iBlocks >> 8);
				System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);
				
				// Send the (next) OAD buffer
				BLEDongleMgr.isAck = false;
	            BLEDongleMgr.OADConfChar.setValue(mOadBuffer);
	            success = BLEDongleMgr.mBLEGatt.writeCharacteristic(BLEDongleMgr.OADConfChar);

				// wait for the ack; if none comes within a second, a resend is posted
				while(!BLEDongleMgr.isAck && BLEDongleMgr.isBLEDongleConnected()){
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		            if(isFirstTimeSendMessage){
					   mHandler.sendEmptyMessageDelayed(MSG_RESEND_DATA, 1000);
					   isFirstTimeSendMessage = false;
		            }
				}
				mHandler.removeMessages(MSG_RESEND_DATA);
				isFirstTimeSendMessage = true;
				// Counters advance only if the initial write was accepted; otherwise the next tick
				// resends the same block.
				if (success) {
		            mProgInfo.iBlocks++;
		            mProgInfo.iBytes += OAD_BLOCK_SIZE;
	
		            mProgressBar.setProgress(mProgInfo.iBlocks * 100 / mProgInfo.nBlocks);
		            mHandler.sendEmptyMessage(MSG_TEXT_PROGRESS);
		        } 
	        } else {
	        	// All blocks sent: clearing the flag makes later timer ticks skip onBlockTimer.
	        	isProgramming = false;
	        }
        	
	        // Are we done yet?
			if (!isProgramming) {
				// stopProgramming may show a dialog, so it is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgramming();
					}
				});
			}
		}
    }
	
	public void DlgUpgrade() {
		AlertDialog.Builder builder =new AlertDialog.Builder(UIFWUpgrade.this);
		builder.setTitle("Upgrade");
		builder.setMessage("It will cost few minutes,are you sure you want to upgrade?");

		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Disables the start button so a second run cannot begin until MSG_TEXT_ZERO
				// re-enables it.
				BTNstart.setEnabled(false);
				mProgressBar.setVisibility(View.VISIBLE);
				TVProgress.setVisibility(View.VISIBLE);
				startProgramming();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
		public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		builder.show();
	}
	
	public void DlgUpgradeFinish() {
		AlertDialog.Builder builder =new AlertDialog.Builder(UIFWUpgrade.this);
		builder.setTitle("Upgrade");
		builder.setMessage("Upgrade done");

		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Leaves through onBackPressed, which also cancels any timer left running.
				onBackPressed();
			}
		});
		builder.show();
	}

}
