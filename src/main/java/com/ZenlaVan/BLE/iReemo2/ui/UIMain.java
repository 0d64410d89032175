/*
 * Main screen of the remote: it shows a splash logo, then hosts the remote and touchpad pages in a
 * swipeable pager, plus a keyboard panel that is shown in landscape. onCreate restores the saved
 * "don't remind" flag, builds the pages, wires their header buttons and posts HMSG_APP_START,
 * which after the splash delay hides the logo and checks Bluetooth. The shared dongle manager
 * reports connection results through mHandler, which recolours both link buttons. Page changes and
 * pause/resume switch the remote page's sensor so it runs only while that page is current.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ZenlaVan.BLE.iReemo2.BLEDongleManager;
import com.ZenlaVan.BLE.iReemo2.ShortCut;
import com.ZenlaVan.BLE.iReemo2.THLConfig;
import com.ZenlaVan.BLE.iReemo2_TVBOX.R;
import com.ZenlaVan.Util.THLLog;

import java.util.Locale;

public class UIMain extends Activity implements
    RadioGroup.OnCheckedChangeListener, View.OnClickListener,CheckBox.OnCheckedChangeListener
{
    /**
     * Static, so it holds the pager of the latest created instance beyond that activity's own
     * fields.
     */
    static RMViewPager mPager = null;
    public static boolean isdialogshowed = false;
    static ImageView mIVLaser = null;
    static Button mBtnLaser = null;
    //--------------------
    THLApp  App;
    THLConfig Config;
    //--------------------
    SharedPreferences sharedPrefs;
    SharedPreferences.Editor spEditor;
    //--------------------
    final int REQUEST_ENABLE_BLE = 1001;
    /**
     * Request code for speech input; onActivityResult tells it apart from REQUEST_ENABLE_BLE by
     * this value.
     */
    final int VOICE_RECOGNITION_REQUEST_CODE = 2000;
    
    final int HMSG_APP_START = 3000;
    /**
     * Delay in milliseconds before HMSG_APP_START hides the splash logo and runs app_start.
     */
    final int SPLASH_SHOW_TIME = 2500;
    final int MSG_UPGRADE_DIALOG = 1000;
    /**
     * Set just before asking the user to enable Bluetooth from a button or app_start;
     * onActivityResult then opens the device list instead of reconnecting the saved dongle, and
     * always clears it afterwards.
     */
    boolean mIsEnterBLEList = false;

    /**
     * The keyboard does not live in the pager; it sits in mkeyboard, so only the remote and
     * touchpad indices address mViews.
     */
    final int PAGE_KEYBOARD = 2;
    final int PAGE_TOUCHPAD = 1;
    final int PAGE_REMOTE = 0;
    /**
     * Sizes mViews, so the pager holds exactly the remote (0) and touchpad (1) pages.
     */
    final int PAGE_COUNT = 2;
    final int GROUP_BUTTON_COUNTS = 2;

    //--------------------
    BLEDongleManager BLEDongleMgr = null;
    RadioGroup mToolGroup = null;

    View mLogo = null;
    LinearLayout mkeyboard = null;
    
    View mViewHeader = null;
    PageKeyboard mPageKeyboard = new PageKeyboard();
    PageRemote mPageRemote = new PageRemote();
    PageTouchPad mPageTouchPad = new PageTouchPad();

    View[] mViews = null;
    View KeyboardView = null;
    int mCurrPage = 0;

    RMViewPagerAdapter mPagerAdapter = null;
    
    /**
     * On a device with no Bluetooth this is null; every use below sits behind a Config.hasBLE
     * check.
     */
    BluetoothAdapter mBLEAdapter = BluetoothAdapter.getDefaultAdapter();
    
    
    
    //--------------------
    boolean mAutoStartPPT  = true;
    boolean mShowDescript  = true;
    //--------------------
    final int  BACK_TWICE_PERIOD = 3000;
    /**
     * Time of the last Back press in milliseconds; 0 means no earlier press, so the first press
     * can never close the screen.
     */
    long mTimeBackPressed = 0;
    
    boolean isshowed = true;
    /**
     * Mirrors the saved "ISCHECK" preference: true means the user asked not to be shown the
     * upgrade prompt.
     */
    boolean isCheck = false;
    
    CheckBox mCBLaserPoint = null;
    Button   mBtnBLELink = null;
    Button   mBtnRemoteBLELink = null;
    
    //-------Keypad----------
    CheckBox mlock = null;
    /**
     * Lock boxes from the two keyboard header views; both share the btn_lock id and are kept in
     * the same state.
     */
    CheckBox mlock2 = null;
    //--------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ui_main);
        
        // Loads isCheck before the handler can receive MSG_UPGRADE_DIALOG, so a saved "don't
        // remind" choice is honoured.
        loadSettings();
        DisplayMetrics metrics = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(metrics); 
        
        App = THLApp.getApp();
        Config = THLApp.getConfig();
        
        BLEDongleMgr = THLApp.getDongleManager();
        
        App.enableAutoStartApp(THLApp.Config.autoStartApp);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        spEditor = sharedPrefs.edit();
        // Connection results from the dongle manager arrive only on this handler, so without BLE
        // no connection messages are expected.
        if(Config.hasBLE)
            BLEDongleMgr.setHandler(mHandler);
        
        //----- LOGO page -----
        mLogo = findViewById(R.id.ll_logo);
        mkeyboard = (LinearLayout)findViewById(R.id.ll_keyboard);
        Message msg = new Message();
        msg.what = HMSG_APP_START;
        // The splash stays up for SPLASH_SHOW_TIME; the handler then hides it and runs app_start.
        mHandler.sendMessageDelayed(msg, SPLASH_SHOW_TIME);
        
        mViews = new LinearLayout[PAGE_COUNT];
        mViews[PAGE_REMOTE]     = mPageRemote.createView(this);
        mViews[PAGE_TOUCHPAD]   = mPageTouchPad.createView(this);

        KeyboardView = mPageKeyboard.createView(this);
        // The keyboard page is placed in its own panel rather than the pager, so its visibility
        // follows orientation.
        mkeyboard.addView(KeyboardView);
        
        //----- TouchPad header
        Button tp_header = null;
        
        tp_header = (Button)mViews[PAGE_TOUCHPAD].findViewById(R.id.header_btn_info);
        tp_header.setOnClickListener(this);
        
        tp_header = (Button)mViews[PAGE_TOUCHPAD].findViewById(R.id.header_btn_switch);
        tp_header.setOnClickListener(this);
        tp_header.setBackgroundResource(R.drawable.bg_btn_touchpad_switch);
        
        tp_header = (Button)mViews[PAGE_TOUCHPAD].findViewById(R.id.header_btn_fw_upgrate);
        tp_header.setOnClickListener(this);
        
        //----- Remote header
        Button re_header = null;
        
        re_header = (Button)mViews[PAGE_REMOTE].findViewById(R.id.remote_info);
        re_header.setOnClickListener(this);
        
        re_header = (Button)mViews[PAGE_REMOTE].findViewById(R.id.remote_switch);
        re_header.setOnClickListener(this);
        
        re_header = (Button)mViews[PAGE_REMOTE].findViewById(R.id.remote_bt);
        re_header.setOnClickListener(this);
        
        // Kept so both link buttons, on the touchpad and remote headers, can be recoloured
        // together when the connection changes.
        mBtnRemoteBLELink = re_header;
        
        mBtnBLELink = (Button)mViews[PAGE_TOUCHPAD].findViewById(R.id.header_btn_bt_link);
        mBtnBLELink.setOnClickListener(this);
        
        mlock = (CheckBox)mPageKeyboard.mHeadViewKB[0].findViewById(R.id.btn_lock);
        mlock.setOnCheckedChangeListener(this);
        
        mlock2 = (CheckBox)mPageKeyboard.mHeadViewKB[1].findViewById(R.id.btn_lock);
        mlock2.setOnCheckedChangeListener(this);
        
        Log.d("ted", "手機銀幕大小為 " + metrics.widthPixels + " X " + metrics.heightPixels);
        
        mPagerAdapter = new RMViewPagerAdapter();
        mPagerAdapter.addAllViews(mViews);
        
        mPager = (RMViewPager) findViewById(R.id.cl_pager);
        mPager.setAdapter(mPagerAdapter);
        mPager.setEnabled(true);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // The page index from the pager is what counts; the radio-group argument is not read
            // by onCheckedChanged.
            public void onPageSelected(int position) { onCheckedChanged(mToolGroup, position); }
        });
        
        String tmpAddr=null;
        // An address passed by the launching intent wins; a missing or empty extra falls back to
        // the saved dongle address. Connect calls are made only while no dongle is reported
        // connected.
        if(Config.hasBLE && mBLEAdapter.isEnabled()){
            tmpAddr = getIntent().getStringExtra("IREEMO2_MAC_ADDR");
            if(null == tmpAddr || 0 == tmpAddr.length())
                tmpAddr = THLApp.Config.DongleAddress;
            
            if(null != THLApp.Config.DongleAddress && THLApp.Config.DongleAddress.length() > 0)
                if(!BLEDongleMgr.isBLEDongleConnected())
                    BLEDongleMgr.connectBLEDongle(tmpAddr, 1);
            
            if(null!= tmpAddr && !BLEDongleMgr.isBLEDongleConnected())
                BLEDongleMgr.connectBLEDongle(tmpAddr, 1);
        }
        
        // At launch in landscape the keyboard panel is shown and the splash uses its horizontal
        // image; in portrait both keep their layout defaults.
        if (metrics.heightPixels < metrics.widthPixels) {
            mkeyboard.setVisibility( View.VISIBLE);
            mLogo.setBackgroundResource(R.drawable.splashpage_horizontal);

        }
      }
    
    public void onPause() {
    	super.onPause();
        THLApp.isPause = true;
        // The remote page's sensor stops while paused; onResume enables it again while that page is
        // current. Without the sensor nothing is registered and the flag stays, so that the
        // not-found alert does not come back on every resume.
        if (!mPageRemote.mSM.getSensorList(Sensor.TYPE_ROTATION_VECTOR).isEmpty())
            mPageRemote.enableSensor(false);
    }
    /**
     * System.exit ends the whole process, so static fields such as mPager and the shared app state
     * start fresh on the next launch.
     */
    public void onDestroy() {
    	super.onDestroy();
    	THLApp.isPause = false;
    	System.exit(0);
    }
    @Override
    public void onRestart() {
    	super.onRestart();
    	
    }
    public void onResume() {
        THLApp.isPause = false;
    	THLApp.isAppclose = false;
        THLLog.d("DEBUG", "onResume()");
        super.onResume();
        
        // Registered as the top activity and the handler set again on every resume, so dongle
        // messages reach this screen after returning from another one.
        THLApp.TopActivity = this;
        App = THLApp.getApp();
        BLEDongleMgr = THLApp.getDongleManager();
        if(Config.hasBLE)
            BLEDongleMgr.setHandler(mHandler);

        //--- Bluetooth device connection
        if(Config.hasBLE){
            // The link buttons are refreshed here because the connection may have changed while
            // this screen was in the background: blue and remote_bt_02 mean connected, red and
            // remote_bt_01 not.
            mBtnBLELink.setBackgroundResource(BLEDongleMgr.isBLEDongleConnected()?R.drawable.bg_btn_bt_link_blue:R.drawable.bg_btn_bt_link_red);
            mBtnRemoteBLELink.setBackgroundResource(BLEDongleMgr.isBLEDongleConnected()?R.drawable.remote_bt_02:R.drawable.remote_bt_01);
        }else{
            mBtnBLELink.setBackgroundResource(R.drawable.bg_btn_bt_link_red);
            mBtnRemoteBLELink.setBackgroundResource(R.drawable.remote_bt_01);
        }
        
        // Turns the sensor back on only if the remote page was current when onPause turned it off.
        if(PAGE_REMOTE == mCurrPage)
            mPageRemote.enableSensor(true);
    }
    /**
     * Runs once after the splash: without BLE support it only shows the explanatory dialog; with
     * Bluetooth off it asks the user to turn it on and, on success, onActivityResult opens the
     * device list.
     */
    public void app_start()
    {
        THLLog.d("DEBUG" , "App Start!");
        if(!Config.hasBLE){
            dlgBLENotSupported();
        }else{
            if (!mBLEAdapter.isEnabled()) {
                mIsEnterBLEList = true;
                Intent BLEEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(BLEEnableIntent, REQUEST_ENABLE_BLE);
            }
        }
    }
    /**
     * Called by the pager for each page change. It recolours the link buttons, reads the current
     * item back from the pager, and runs the remote page's sensor only on page 0, so swiping to
     * the touchpad turns it off.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        if(Config.hasBLE){
            mBtnBLELink.setBackgroundResource(BLEDongleMgr.isBLEDongleConnected()?R.drawable.bg_btn_bt_link_blue:R.drawable.bg_btn_bt_link_red);
            mBtnRemoteBLELink.setBackgroundResource(BLEDongleMgr.isBLEDongleConnected()?R.drawable.remote_bt_02:R.drawable.remote_bt_01);
        }else{
            mBtnBLELink.setBackgroundResource(R.drawable.bg_btn_bt_link_red);
            mBtnRemoteBLELink.setBackgroundResource(R.drawable.remote_bt_02);
        }
        
        mCurrPage = mPager.getCurrentItem();

        if(PAGE_REMOTE == mCurrPage)
            mPageRemote.enableSensor(true);
        else 
            mPageRemote.enableSensor(false);
    }
    /**
     * Back does nothing while the splash logo is visible. Two presses within BACK_TWICE_PERIOD
     * close the screen: a press at 10000 ms then one at 12500 ms (gap 2500) exits; a second press
     * at 13500 ms (gap 3500) only restarts the timer and shows the toast again.
     */
    public void onBackPressed()
    {    
    	
        if(View.GONE == mLogo.getVisibility()){
            long currTime = System.currentTimeMillis();
            if(0!=mTimeBackPressed && BACK_TWICE_PERIOD >= (currTime - mTimeBackPressed)){
                THLApp.TopActivity = null;
            	THLApp.isAppclose = true;
            	
            	// Pages are torn down and the dongle disconnected before finishing, so nothing
            	// keeps talking to the dongle after exit.
            	mPageKeyboard.destroyView();
            	mPageRemote.destroyView();
            	mPageTouchPad.destroyView();
                if(Config.hasBLE)
                    BLEDongleMgr.disconnectBLEDongle();
                
                super.onBackPressed();
                finish();
            }else{
                mTimeBackPressed = currTime;
                Toast.makeText(this, "Press Back again to exit.", Toast.LENGTH_SHORT).show();
            }
        }
        
    }
    
    @Override  
    public void onConfigurationChanged(Configuration newConfig){  
        super.onConfigurationChanged(newConfig);
        
        // Landscape shows the keyboard panel; portrait hides it and also hides the logo, so
        // rotating during the splash removes it early.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )  
        {
        	mkeyboard.setVisibility( View.VISIBLE);
        }
        else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {  
        	mLogo.setVisibility(View.GONE);
        	
        	mkeyboard.setVisibility( View.GONE);
        }   
    }
	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		// Both lock boxes share the btn_lock id, so ticking either one reaches this case and sets
		// both. setChecked on the other box re-enters this method once with the same value; on a
		// box already in that state Android fires no callback, so the recursion stops there.
		switch (id){
			case R.id.btn_lock:
				if(isChecked){
					// From API 18 the current orientation is frozen as it is; older versions have
					// no such mode and fall back to landscape.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		    		else
		    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					mlock.setBackgroundResource(R.drawable.kb_head_lock_002);
				    mlock2.setBackgroundResource(R.drawable.kb_head_lock_002);
					mlock.setChecked(true);
					mlock2.setChecked(true);
				}else{
					// Unlocking returns orientation to the sensor: FULL_USER on API 18 and later,
					// FULL_SENSOR before.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		    		else
		    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
					mlock.setBackgroundResource(R.drawable.kb_head_lock_001);
				    mlock2.setBackgroundResource(R.drawable.kb_head_lock_001);
					mlock.setChecked(false);
					mlock2.setChecked(false);
				}
				break;
			
		}

	}
    
    /**
     * Offers to start PowerPoint on the connected computer. For a Mac host there is a single open
     * button; otherwise the user picks an Office version, which starts a different command and is
     * recorded in the shared config's officeVersion.
     */
    void alertSelectOfficeVersion()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        if(THLConfig.OSType.APPLE_MAC == THLApp.Config.osType){
            alert.setTitle("PowerPoint");
            alert.setPositiveButton("Open PowerPoint", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    ShortCut.startApp("Microsoft PowerPoint");
                }
            });
        }else{
            alert.setTitle("Office version");
            alert.setPositiveButton("Office 2003/2007", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    ShortCut.startApp("powerpnt -c");
                    THLApp.Config.officeVersion = THLConfig.OfficeVersion.OFFICE_2007;
                }
            });
            alert.setNeutralButton("Office 2010", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    ShortCut.startApp("powerpnt");
                    THLApp.Config.officeVersion = THLConfig.OfficeVersion.OFFICE_2010;
                }
            });
        }
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }
    //-----------------------------------------
    // Voice input
    public void startVoiceRecognitionActivity()
    {
        // Free-form speech in US English; the result comes back to onActivityResult under
        // VOICE_RECOGNITION_REQUEST_CODE.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.US.toString());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak");
        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        THLLog.d("DEBUG", "onActivityResult()");
        // Only results with RESULT_OK are acted on; a refused Bluetooth request just logs the
        // result code.
        if(RESULT_OK == resultCode){
            if(REQUEST_ENABLE_BLE == requestCode){
                // Bluetooth is checked again because the result alone is not relied on. With
                // mIsEnterBLEList set the device list opens; otherwise a saved dongle address, if
                // not empty, is reconnected.
                if (mBLEAdapter.isEnabled()) {
                        if(mIsEnterBLEList){
                            mIsEnterBLEList = false;
                            Intent it = new Intent(this, UIBLEList.class);
                            startActivity(it);
                        }else if(THLApp.Config.DongleAddress.length() > 0){
                            BLEDongleMgr.connectBLEDongle(THLApp.Config.DongleAddress, 1);
                        }
                }
            }else if(VOICE_RECOGNITION_REQUEST_CODE == requestCode){

                data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            }
        }else{
            THLLog.d("DEBUG", "onActivityResult("+resultCode+")");
        super.onActivityResult(requestCode, resultCode, data);
        }
        // Cleared whatever the outcome, so a stale flag cannot redirect a later enable result to
        // the device list.
        mIsEnterBLEList = false;
    }

    @Override
    public void onClick(View v)
    {
        // Dispatch by view id for the header buttons of both pages. The two switch buttons jump
        // between pages: remote_switch to the touchpad (1), header_btn_switch to the remote (0).
        switch(v.getId()){
        case R.id.remote_info:
            Intent intent_info = new Intent(this, UISettingHelp.class);
            startActivity(intent_info);
            break;
        case R.id.remote_bt:
            // Both link buttons follow the same route: no BLE support shows the dialog, Bluetooth
            // off asks to enable it first, otherwise the device list opens at once.
            if(Config.hasBLE){
                if (!mBLEAdapter.isEnabled()) {
                    mIsEnterBLEList = true;
                    Intent BLEEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(BLEEnableIntent, REQUEST_ENABLE_BLE);
                }else{
                    Intent intent_bt = new Intent(this, UIBLEList.class);
                    startActivity(intent_bt);
                }
            }else{
                dlgBLENotSupported();
            }
            break;
        case R.id.remote_switch:
        	mPager.setCurrentItem(1, true);
        	break;
        case R.id.header_btn_switch:
            mPager.setCurrentItem(0, true);
            break;
        case R.id.header_btn_bt_link:
            if(Config.hasBLE){
                if(!mBLEAdapter.isEnabled()){
                    mIsEnterBLEList = true;
                    Intent BLEEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(BLEEnableIntent, REQUEST_ENABLE_BLE);
                }else{
                    Intent intent = new Intent(this, UIBLEList.class);
                    startActivity(intent);
                }
            }else{
                dlgBLENotSupported();
            }
            break;
        case R.id.header_btn_fw_upgrate:
            Intent intent_fw = new Intent(this, UIFWUpgrade.class);
            startActivity(intent_fw);
            break;
        case R.id.header_btn_info:
            Intent intent_help = new Intent(this, UISettingHelp.class);
            startActivity(intent_help);
            break; 
        }
    }

    //-------------- Handler ---------------
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
            // The upgrade prompt is skipped when the user has ticked "Don't remind me again",
            // whose state is in isCheck.
            case MSG_UPGRADE_DIALOG:
            	if(!isCheck)
            		dlgUpgrade();
            	break;
            case HMSG_APP_START:   
	            // Null check because the splash message is posted from onCreate and can arrive at
	            // any later point.
	            if(null != mLogo)
	                    mLogo.setVisibility(View.GONE);
            	app_start();
                
            	break;        
                
            // dongle connection state changed
            case THLApp.MSG_DONGLE_CONNECTED_FINISH:{
                // The manager is asked for the current state rather than trusting the message, so
                // the buttons match the real connection: blue with the dongle address on success,
                // red and a short toast when auto-connect gave up.
                if(BLEDongleMgr.isBLEDongleConnected()){
                    THLApp.forceVibrate(100);
                    String strDspMsg = "Connected(" + BLEDongleMgr.getBLEDongleAddress() + ")";
                    THLLog.d("DEBUG", strDspMsg);
                    Toast.makeText(UIMain.this, strDspMsg, Toast.LENGTH_LONG).show();
                    mBtnBLELink.setBackgroundResource(R.drawable.bg_btn_bt_link_blue);
                    mBtnRemoteBLELink.setBackgroundResource(R.drawable.remote_bt_02);
                }else {
                    String strDspMsg = "auto-connect stopped.";
                    THLLog.d("DEBUG", strDspMsg);
                    Toast.makeText(UIMain.this, strDspMsg, Toast.LENGTH_SHORT).show();
                    mBtnBLELink.setBackgroundResource(R.drawable.bg_btn_bt_link_red);
                    mBtnRemoteBLELink.setBackgroundResource(R.drawable.remote_bt_01);
                }
                break;
            }
            }
            super.handleMessage(msg);
        }
    };
    //-----------------------------------------
    public void showAndroidDescript()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
    
        alert.setTitle("Attention !!");
        alert.setMessage("Keys here were tested on Samsung TV only.");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }
    
    public void dlgBLENotSupported()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
    
        alert.setTitle("Bluetooth Low Engery");
        alert.setMessage(getResources().getString(R.string.ble_not_supported));
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }
    final CharSequence[] items = {"Don't remind me again."};
    /**
     * Asks whether to upgrade firmware. Ticking the box only changes isCheck in memory; it is
     * saved to preferences when OK is pressed, which also opens the upgrade screen, so Cancel
     * leaves the stored choice as it was.
     */
    public void dlgUpgrade()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
    
        alert.setTitle("Would you want to upgrade?");
        alert.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener(){
        	public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
				isCheck = isChecked;
				Log.d("DEBUG", ""+isCheck);
        	}
        });
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	Intent intent = new Intent(UIMain.this, UIFWUpgrade.class);
            	UIMain.this.startActivity(intent);
            	saveSettings();
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }
    public void loadSettings()
    {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	// Defaults to false, so on first run the upgrade prompt can be shown.
    	isCheck = sp.getBoolean("ISCHECK", false);
        Log.d("DEBUG", "" + isCheck);
    }
    public void saveSettings()
    {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor edit =  sp.edit();
    	edit.putBoolean("ISCHECK", isCheck);
    	// commit writes synchronously, so the flag is on disk before the upgrade screen takes
    	// over.
    	edit.commit();
    }
    	
}
