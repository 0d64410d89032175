/*
 * Builds a remote-control page whose buttons send HID keyboard reports through the dongle manager,
 * plus an air-mouse button that turns rotation-sensor readings into relative mouse moves while it
 * is held. A key press in onTouch looks up the button's KBData into mRepeatKey and schedules a
 * delayed first send. Release sends once more and clears it, and two Runnables on mHandler repeat
 * sendKey while it stays set. Ctrl/Alt toggles keep their bits in mKBModifier, which is sent with
 * each key-up report. createView must run before enableSensor or any key handling, because it sets
 * mSM, mParent, Config and the id-to-key map. BLE commands go out only when Config.hasBLE is true.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ZenlaVan.BLE.iReemo2.BLEDongleManager;
import com.ZenlaVan.BLE.iReemo2.THLConfig;
import com.ZenlaVan.BLE.iReemo2_TVBOX.R;
import com.ZenlaVan.Util.THLLog;

import java.util.Arrays;
import java.util.List;

public class PageRemote implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener, SensorEventListener {
       Context               mContext  = null ;
       View                  mView     = null ;
       THLConfig             Config    = null ;
       /**
        * Fetched when the page object is constructed, not in createView.
        */
       BLEDongleManager      BTDongleMgr = THLApp.getDongleManager() ;

    /**
     * sendKey appends characters here for keys that carry a character; clearInputText skips it
     * while null.
     */
    public EditText          mETText    = null ;
    boolean                  mUseCapsLock = true ;
    /**
     * Read by sendKey to upper-case a to z before appending.
     */
    boolean                  mIsCapsLockOn = false ;
    /**
     * HID modifier bits set by onCheckedChanged (0x01 Ctrl, 0x04 Alt) and sent with every key-up
     * report from kbReleased.
     */
    byte                     mKBModifier = 0 ;
    /**
     * Time of the air-mouse press. A release within 350 ms counts as a click, and onSensorChanged
     * ignores readings during the first 350 ms.
     */
    long                     mTimeDown = 0 ;
    long                     mTimeMove = 0 ;
    /**
     * Touch point at the air-mouse press, truncated to short.
     */
    short                    mMouseDownX = 0, mMouseDownY = 0 ;
    short                    mMouseStartX = 0, mMouseStartY = 0 ;
    /**
     * True from air-mouse down until up, cancel or outside; sensor readings move the mouse only
     * while it is set.
     */
    boolean                  mIsTouchpadDown = false ;
    /**
     * Previous orientation reading. While it is null, the next reading only sets a baseline and
     * sends no move. It is cleared on each air-mouse release.
     */
    float[]                  mLastOrientation = null ;
    SensorManager            mSM = null ;
    /**
     * Sixteen entries, so getRotationMatrixFromVector fills it in 4x4 form. It is reset to a fixed
     * start pattern in createView and on release.
     */
    final float[]            mRotationMatrix = new float[16] ;
    /**
     * Guards registration so the listener is registered or unregistered only on a change of state;
     * onSensorChanged also checks it.
     */
    boolean                  mSensorEnabled = false ;
    /**
     * Hosting activity, cast from the context in createView; used for the sensor service,
     * orientation locking and dialogs.
     */
    UIMain                   mParent = null ;
    
    View[]                   mViewKB = new LinearLayout[ 0 ] ;
    RMViewPagerAdapter       mPagerAdapter = null ;
    final int                PAGE_TOUCHPAD = 1 ;
    /**
     * Delay in ms before a held key sends for the first time; see kbPressed.
     */
    final int                TIME_FIRST_KEY = 800 ;
    /**
     * Pixels a finger may drift from its press point on either axis before the held key is dropped
     * without being sent.
     */
    final float              CANCLE_X = 20 ;
    final float              CANCLE_Y = 20 ;
    /**
     * Press point of a normal key, kept for the drift check on ACTION_MOVE.
     */
    float                    mDisX = 0 , mDisY = 0 ;
    Button                   btnAirMouse = null ;
    /**
     * Button ids paired with their image sets; createView attaches this page as click and touch
     * listener to each button found. The airmouse, info and bt ids have no entry in mMapIdKeyCode.
     */
    KeyImage[]               mRemoteKeys = {
                                new KeyImage( R.id.remote_copy     , KeyImage.EImage.REMOTE_COPY     ),
                                new KeyImage( R.id.remote_paste    , KeyImage.EImage.REMOTE_PASTE    ),
                                new KeyImage( R.id.remote_mail     , KeyImage.EImage.REMOTE_MAIL     ),
                                new KeyImage( R.id.remote_menu     , KeyImage.EImage.REMOTE_MENU     ),
                                
                                new KeyImage( R.id.remote_zoomin   , KeyImage.EImage.REMOTE_ZOOMIN   ),
                                new KeyImage( R.id.remote_zoomout  , KeyImage.EImage.REMOTE_ZOOMOUT  ),
                                new KeyImage( R.id.remote_ok       , KeyImage.EImage.REMOTE_OK       ),
                                new KeyImage( R.id.remote_up       , KeyImage.EImage.REMOTE_UP       ),
                                new KeyImage( R.id.remote_down     , KeyImage.EImage.REMOTE_DOWN     ),
                                new KeyImage( R.id.remote_left     , KeyImage.EImage.REMOTE_LEFT     ),
                                new KeyImage( R.id.remote_right    , KeyImage.EImage.REMOTE_RIGHT    ),
                                new KeyImage( R.id.remote_volup    , KeyImage.EImage.REMOTE_VOLUP    ),
                                new KeyImage( R.id.remote_voldown  , KeyImage.EImage.REMOTE_VOLDOWN  ),
                                new KeyImage( R.id.remote_pageup   , KeyImage.EImage.REMOTE_PAGEUP   ),
                                new KeyImage( R.id.remote_pagedown , KeyImage.EImage.REMOTE_PAGEDOWN ),
                                new KeyImage( R.id.remote_mute     , KeyImage.EImage.REMOTE_MUTE     ),
                                new KeyImage( R.id.remote_backward , KeyImage.EImage.REMOTE_BACKWARD ),
                                new KeyImage( R.id.remote_forward  , KeyImage.EImage.REMOTE_FORWARD  ),
                                new KeyImage( R.id.remote_play     , KeyImage.EImage.REMOTE_PLAY     ),
                                new KeyImage( R.id.remote_airmouse , KeyImage.EImage.REMOTE_AIRMOUSE ),
                                
                                new KeyImage( R.id.remote_back     , KeyImage.EImage.REMOTE_BACK     ),
                                new KeyImage( R.id.remote_home     , KeyImage.EImage.REMOTE_HOME     ),
                                new KeyImage( R.id.remote_info     , KeyImage.EImage.REMOTE_INFO     ),
                                new KeyImage( R.id.remote_bt       , KeyImage.EImage.REMOTE_BT       ),
    };
    /**
     * Filled by createIdKeyMap. get returns null for ids without an entry, and kbPressed then
     * schedules nothing.
     */
    SparseArray< KBData >    mMapIdKeyCode = new SparseArray< KBData >() ; // for one key per id.
    
    
    /**
     * Inflates the layout, wires each found button, fetches the SensorManager and builds the key
     * map; this order sets all state that the touch and sensor paths read.
     */
    @TargetApi(16)
    public View createView(Context context) {
        mContext = context ;
        // The context must be a UIMain, or this cast throws ClassCastException.
        mParent  = (UIMain)context ;
        Config   = THLApp.getConfig() ;

        mView = ((LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE )).inflate( R.layout.page_view_remote, null ) ;
        
        for ( KeyImage ki : mRemoteKeys ) {
            Button btn = (Button)mView.findViewById( ki.id ) ;
			
			// Ids that are not present in the inflated layout are skipped.
			if (btn != null) {
				btn.setOnClickListener( this ) ;
				btn.setOnTouchListener( this ) ;
			}
            
            if (btn != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                btn.setBackground( ki.getStateList( context ) ) ;
        }
        
        mSM = (SensorManager)mParent.getSystemService( Context.SENSOR_SERVICE ) ;
        // Same start pattern that onTouch restores after an air-mouse release.
        Arrays.fill( mRotationMatrix, 0 );
        mRotationMatrix[0] = 1;
        mRotationMatrix[4] = 1;
        mRotationMatrix[8] = 1;
        mRotationMatrix[12] = 1;
        createIdKeyMap() ;
        return mView ;
    }

    /**
     * Clears the flag before unregistering so a later enableSensor(true) can register again.
     */
    public void destroyView() {
        if (mSensorEnabled) {
            mSensorEnabled = false ;
            mSM.unregisterListener( this ); 
        }
    }

    /**
     * For Ctrl and Alt toggles, sets or clears a single bit and leaves the other bits as they
     * were. Example: Ctrl on and Alt on gives 0x05; unchecking Ctrl gives 0x05 & 0xfe = 0x04.
     */
    @Override
    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
        int id = buttonView.getId() ;
        
        if ( R.id.key_ctrl == id ) {
            if ( isChecked )
                mKBModifier |= 0x01 ;
            else
                mKBModifier &= 0xfe ;
        } else if ( R.id.key_alt == id ) {
            if ( isChecked )
                mKBModifier |= 0x04 ;
            else
                mKBModifier &= 0xfb ;
        }
    }

    /**
     * Handles presses for every remote button. It returns false so the view's own handling still
     * runs, and the remote_home action comes through onClick.
     */
    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        int id = v.getId() ;
        
        int act = event.getAction() ;
        // Disable paging of the ViewPager while a key is touched.
        UIMain.mPager.setEnabled( false ) ;
        // Air mouse: press starts sensor-driven movement, and a short tap becomes a mouse click.
        if ( R.id.remote_airmouse == id ) {
            if ( MotionEvent.ACTION_DOWN == act ) {
                v.setPressed( true );
                mTimeDown = System.currentTimeMillis() ;
                mIsTouchpadDown = true ;

                // The start and down points are both set to the press point, truncated to short.
                mMouseStartX = mMouseDownX = (short)event.getX() ;
                mMouseStartY = mMouseDownY = (short)event.getY() ;
                
                // Lock the screen orientation, otherwise auto-rotation would cause sensor data fluctuation.
                mParent.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LOCKED );
            } else if ( MotionEvent.ACTION_CANCEL == act || MotionEvent.ACTION_OUTSIDE == act || MotionEvent.ACTION_UP == act ) {
              // A release 200 ms after the press sends button 1 and then 0 as a click. A release
              // after 400 ms sends no click; only sensor moves happened in between.
              long timeUp = System.currentTimeMillis() ;
              
                if ( 350 > (timeUp - mTimeDown) && Config.hasBLE ) {
                    BTDongleMgr.cmdMouseButton( (byte)1 );
                    BTDongleMgr.cmdMouseButton( (byte)0 );
                }
                // Clears the pressed flag, baseline and matrix so the next press starts with no
                // stale delta.
                mIsTouchpadDown = false;
                mLastOrientation = null ;
                Arrays.fill(mRotationMatrix, 0) ;
                mRotationMatrix[0] = 1;
                mRotationMatrix[4] = 1;
                mRotationMatrix[8] = 1;
                mRotationMatrix[12] = 1;
                // Release the orientation lock.
                mParent.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_FULL_USER );
            }
        } else {
            if ( MotionEvent.ACTION_DOWN == act ) {
                // remote_home neither presses nor repeats here; onClick sends its action.
                if ( R.id.remote_home != id ) {
                    v.setPressed( true ) ;
                        kbPressed( id ) ;
                }
                mDisX = event.getX() ;
                mDisY = event.getY() ;
            } else if ( MotionEvent.ACTION_MOVE == act ) {
                int moveX = (int)event.getX() ;
                int moveY = (int)event.getY() ;
                
                // Example: pressed at (100,100), moved to (125,105); 25 > 20, so the key is
                // dropped, mRepeatKey becomes null and the later ACTION_UP sends nothing.
                if ( CANCLE_X < Math.abs( moveX - mDisX ) || CANCLE_Y < Math.abs( moveY - mDisY ) )
                    kbReleased() ;
                THLLog.d( "DEBUG", "DisXY(" + Math.abs( moveX - mDisX ) + ", " + Math.abs( moveY - mDisY ) + ")." ) ;
            } else if ( MotionEvent.ACTION_CANCEL == act || MotionEvent.ACTION_OUTSIDE == act || MotionEvent.ACTION_UP == act ) {
                // ACTION_UP sends the key once more before releasing it. A key held for 1000 ms
                // therefore sends at 800 ms and again at release.
                if ( MotionEvent.ACTION_UP == act && R.id.remote_home != id ) {
                    sendKey() ;
                    kbReleased() ;
                } else if ( MotionEvent.ACTION_CANCEL ==  act || MotionEvent.ACTION_OUTSIDE ==  act )
                    kbReleased() ;
            }
        }
        return false ;
    }

    /**
     * Only remote_home is handled. It sends Alt+Tab press and release, waits 30 ms on the calling
     * thread, then sends Alt+Escape press and release. A final all-zero report releases Alt as
     * well.
     */
    @Override
    public void onClick( View v ) {
        int id = v.getId() ;
    
        switch ( id ) {
          case R.id.remote_home:
           if ( Config.hasBLE ) {
              BTDongleMgr.cmdKey( (byte)0x04, (byte)0x2B ); // HID Usage Codes: "Keyboard Tab"
              BTDongleMgr.cmdKey( (byte)0x04, (byte)0x00 );
              try {
                  Thread.sleep( 30 ) ;
              } catch ( InterruptedException e ) {
                  e.printStackTrace();
              }
              BTDongleMgr.cmdKey( (byte)0x04, (byte)0x29 ); // HID Usage Codes: "Keyboard Escape"
              BTDongleMgr.cmdKey( (byte)0x04, (byte)0x00 );
              BTDongleMgr.cmdKey( (byte)0x00, (byte)0x00 );
           }
            break;
        }
    }

    /**
     * Every entry starts with 0x00. In the commented entries the middle byte is the modifier and
     * the last byte the key code, e.g. Ctrl+C is 0x01, 0x06.
     */
    void createIdKeyMap() {
        mMapIdKeyCode.put( R.id.remote_copy     , new KBData( (byte)0x00, (byte)0x01, (byte)0x06 ) ) ; // Ctrl+C
        mMapIdKeyCode.put( R.id.remote_paste    , new KBData( (byte)0x00, (byte)0x01, (byte)0x19 ) ) ; // Ctrl+V
        mMapIdKeyCode.put( R.id.remote_mail     , new KBData( (byte)0x00, (byte)0x08, (byte)0x08 ) ) ; // meta(windows logo)+E
        mMapIdKeyCode.put( R.id.remote_menu     , new KBData( (byte)0x00, (byte)0x00, (byte)0x65 ) ) ; // Application(menu) key.
        mMapIdKeyCode.put( R.id.remote_zoomin   , new KBData( (byte)0x00, (byte)0x01, (byte)0x0C ) ) ; // Ctrl+I
        mMapIdKeyCode.put( R.id.remote_zoomout  , new KBData( (byte)0x00, (byte)0x01, (byte)0x12 ) ) ; // Ctrl+O
        mMapIdKeyCode.put( R.id.remote_ok       , new KBData( (byte)0x00, (byte)0x00, (byte)0x28 ) ) ;
        mMapIdKeyCode.put( R.id.remote_up       , new KBData( (byte)0x00, (byte)0x00, (byte)0x52 ) ) ;
        mMapIdKeyCode.put( R.id.remote_down     , new KBData( (byte)0x00, (byte)0x00, (byte)0x51 ) ) ;
        mMapIdKeyCode.put( R.id.remote_left     , new KBData( (byte)0x00, (byte)0x00, (byte)0x50 ) ) ;
        mMapIdKeyCode.put( R.id.remote_right    , new KBData( (byte)0x00, (byte)0x00, (byte)0x4F ) ) ;
        mMapIdKeyCode.put( R.id.remote_volup    , new KBData( (byte)0x00, (byte)0x00, (byte)0x80 ) ) ;
        mMapIdKeyCode.put( R.id.remote_voldown  , new KBData( (byte)0x00, (byte)0x00, (byte)0x81 ) ) ;
        mMapIdKeyCode.put( R.id.remote_pageup   , new KBData( (byte)0x00, (byte)0x00, (byte)0x4B ) ) ;
        mMapIdKeyCode.put( R.id.remote_pagedown , new KBData( (byte)0x00, (byte)0x00, (byte)0x4E ) ) ;
        mMapIdKeyCode.put( R.id.remote_mute     , new KBData( (byte)0x00, (byte)0x00, (byte)0x7F ) ) ;
        mMapIdKeyCode.put( R.id.remote_backward , new KBData( (byte)0x00, (byte)0x00, (byte)0xEA ) ) ;
        mMapIdKeyCode.put( R.id.remote_forward  , new KBData( (byte)0x00, (byte)0x00, (byte)0xEB ) ) ;
        mMapIdKeyCode.put( R.id.remote_play     , new KBData( (byte)0x00, (byte)0x00, (byte)0xE8 ) ) ;
        mMapIdKeyCode.put( R.id.remote_back     , new KBData( (byte)0x00, (byte)0x00, (byte)0x29 ) ) ;
        mMapIdKeyCode.put( R.id.remote_home     , new KBData( (byte)0x00, (byte)0x04, (byte)0x29 ) ) ; // Alt+ESC to home
    }

    /**
     * Compares UTF-16 length with the length in the default charset. Example: 'a' gives 1 and 1,
     * so false; a CJK ideograph in UTF-8 gives 1 and 3, so true.
     */
    boolean isUnicode( char c ) {
        String s = String.valueOf( c ) ;
        
        return s.length() != s.getBytes().length ;
    }
    
    /**
     * Besides the CJK blocks, General Punctuation and Halfwidth/Fullwidth Forms also return true,
     * so an em dash counts.
     */
    boolean isChinese( char c ) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of( c );
        
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS                    ||
               ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS              ||
               ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A        ||
               ub == Character.UnicodeBlock.GENERAL_PUNCTUATION                       ||
               ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION               ||
               ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ;
    }
    
    public void clearInputText() {
        if ( null != mETText )
            mETText.setText( "" ) ;
    }
        
    /**
     * Replaces any key being repeated. Nothing is sent now: the first send comes from ACTION_UP,
     * or from hrunFirstKey after 800 ms, which starts the repeat 500 ms later.
     */
    public void kbPressed( int id ) {
        // An id without a map entry leaves mRepeatKey null, so nothing is scheduled and the later
        // sendKey does nothing.
        mRepeatKey = mMapIdKeyCode.get( id ) ;
        THLLog.d( "DEBUG", "kbPressed(" + id + "), (" + ( ( null == mRepeatKey ) ? "null)" : "has data" ) ) ;
        if ( null != mRepeatKey )
            mHandler.postDelayed( hrunFirstKey, TIME_FIRST_KEY ) ;
    }

    /**
     * Cancels both pending Runnables, then sends a report with no key and the current Ctrl/Alt
     * bits. A toggled modifier therefore stays in the report after each key-up.
     */
    public void kbReleased() {
        mRepeatKey = null ;
        mHandler.removeCallbacks( hrunFirstKey  );
        mHandler.removeCallbacks( hrunRepeatKey ); 
        if ( Config.hasBLE )
            BTDongleMgr.cmdKey( mKBModifier, (byte)0x00 ) ;
    }

    /**
     * There are two paths. A nonzero character goes only into the local text field and nothing is
     * sent. Otherwise it sends a press report and then an all-zero release, which carries no
     * modifiers even when mKBModifier has bits set.
     */
    public void sendKey() {
        if ( null != mRepeatKey ) {
            if ( (byte)0x00 != mRepeatKey.character ) {
              // Caps Lock example: 'q' (113) becomes 113 - 97 + 65 = 81, which is 'Q'.
              if (mIsCapsLockOn && 'a' <= mRepeatKey.character && mRepeatKey.character <= 'z') { // (int)'A' == 65 (int)'a' == 97
					mETText.append( new String( new byte[] { (byte)( mRepeatKey.character - 'a' + 'A' ) } ) ) ;
				} else
					mETText.append( new String( new byte[] { mRepeatKey.character } ) ) ;
            }else {
                THLLog.d( "DEBUG", "sendKey(" + mRepeatKey.key + ")" ) ;
                if ( Config.hasBLE ) {
                  BTDongleMgr.cmdKey( mRepeatKey.modifier, mRepeatKey.key ) ;
                  BTDongleMgr.cmdKey( (byte)0x00, (byte)0x00 ) ;
                }
            }
        }
    }

    /**
     * Key being held, shared by onTouch and both Runnables. kbReleased sets it to null, and each
     * Runnable checks for that before it acts.
     */
    KBData mRepeatKey = null ;
    
    /**
     * Bound to the looper of the thread that constructs this page; used only for postDelayed, and
     * handleMessage adds nothing.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage( Message msg ) {
            super.handleMessage( msg ) ;
        }
    } ;

    /**
     * Schedules the repeat before sending. A press at 0 ms sends at 800, then at 1300, 1500, 1700
     * and so on until release.
     */
    Runnable hrunFirstKey = new Runnable() {
        @Override
        public void run() {
            if ( null != mRepeatKey ) {
                mHandler.postDelayed( hrunRepeatKey, 500 ) ;
                sendKey() ;
            }
        }
    } ;

    /**
     * Reschedules itself every 200 ms. The null check stops a run that was already queued when
     * kbReleased cleared the key.
     */
    Runnable hrunRepeatKey = new Runnable() {
        @Override
        public void run() {
            if ( null != mRepeatKey ) {
                mHandler.postDelayed( hrunRepeatKey, 200 ) ;
                sendKey() ;
            }
        }
    } ;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Drops readings in the first 350 ms after a press so that a tap does not move the cursor.
        // Also drops them when the sensor is not enabled or the button is up.
        if (350 > (System.currentTimeMillis() - mTimeDown) || !mSensorEnabled || !mIsTouchpadDown)
            return;
        
        if (Sensor.TYPE_ROTATION_VECTOR == event.sensor.getType()) {
            float orientation[] = new float[3];

            float[] rotationVector = event.values.clone();
            // Rotation vector to matrix, then to azimuth, pitch and roll in radians.
            SensorManager.getRotationMatrixFromVector( mRotationMatrix , rotationVector );
            SensorManager.getOrientation( mRotationMatrix , orientation );
              float x = 0, y = 0;
            if (mLastOrientation != null) {
                // A delta is taken only when both readings have the same sign. Example: the last
                // value is 3.1 and the new one is -3.1; the product is negative, so x stays 0 and
                // a jump across the sign boundary does not fling the cursor.
                if (0 < orientation[0] * mLastOrientation[0])
                    x = (float)Math.toDegrees(orientation[0] - mLastOrientation[0]);
                if (0 < orientation[1] * mLastOrientation[1])
                    y = (float)Math.toDegrees(orientation[1] - mLastOrientation[1]);
                
                byte byX, byY;
                // Degrees times 18, clamped to ±127 and truncated. Example: a 2° turn gives 36; a
                // 10° turn gives 180, which becomes 127.
                x *= 18 ;
                if (127 < x)
                    byX = 127;
                else if (-127 > x)
                    byX = -127;
                else
                    byX = (byte)x;

                y *= 18 ;
        // Rotated by 180 degrees: invert the y axis.
                if( (THLApp.Config.isHeadSetPlugged) && (THLApp.Config.isRot180Degree) ) {
                    if (127 < y)
                        byY = -127;
                    else if (-127 > y)
                        byY = 127;
                    else
                        byY = (byte)-y;
                        }
             // y axis not inverted
                else {
                    if (127 < y)
                        byY = 127;
                    else if (-127 > y)
                        byY = -127;
                    else
                        byY = (byte)y;
                    }
                // A zero delta on both axes sends no report.
                if (0 != byX || 0 != byY) {
                    if (Config.hasBLE)
                        BTDongleMgr.cmdMouseMove(byX, byY, (byte)0);
                    THLLog.d("DEBUG", String.format("x(%+3d), y(%+3d)", byX, byY));
                }
            }

            // The baseline advances on every reading, even when nothing was sent.
            mLastOrientation = orientation;
        } else if (Sensor.TYPE_ORIENTATION == event.sensor.getType()) {
            float x2 = 0, y2 = 0;
            float orientation[] = event.values.clone();

            THLLog.d("DEBUG", String.format("2 x(%+1.3f), y(%+1.3f), z(%+1.3f)",
                    Math.toDegrees(orientation[0]),
                    Math.toDegrees(orientation[1]),
                    Math.toDegrees(orientation[2])));

            if (mLastOrientation != null) {
                if (0 < orientation[0] * mLastOrientation[0])
                    x2 = orientation[0] - mLastOrientation[0];
                if (0 < orientation[1] * mLastOrientation[1])
                    y2 = orientation[1] - mLastOrientation[1];

                byte byX, byY;
                // Example: a delta of 7.5 gives 2.5, which truncates to 2. Deltas below 3 in size
                // send nothing on that axis.
                x2 /= 3;
                if (127 < x2)
                    byX = 127;
                else if (-127 > x2)
                    byX = -127;
                else
                    byX = (byte)x2;

                y2 /= 3;
                if (127 < y2)
                    byY = 127;
                else if (-127 > y2)
                    byY = -127;
                else
                    byY = (byte)y2;

                if (0 != byX || 0 != byY) {
                    if (Config.hasBLE)
                        BTDongleMgr.cmdMouseMove(byX, byY, (byte)0);
                    THLLog.d("DEBUG", String.format("x(%+3d), y(%+3d)", byX, byY));
                }
            }

            mLastOrientation = orientation;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * On API levels above FROYO it uses the rotation vector sensor, otherwise the orientation
     * sensor, and shows an alert if none is listed. The flag is set before registration. A failed
     * or missing sensor still leaves it true, so a later enable call does nothing until a disable
     * call.
     */
    public void enableSensor(boolean isEnable) {
        if (isEnable) {
            if (!mSensorEnabled) {
                mSensorEnabled = isEnable;
                THLLog.d("DEBUG", "os(" + android.os.Build.VERSION.SDK_INT + "), register sensor.");
                if (Build.VERSION_CODES.FROYO < Build.VERSION.SDK_INT) {
                    List<Sensor> sensorList = mSM.getSensorList(Sensor.TYPE_ROTATION_VECTOR);
                    if (0 == sensorList.size())
                        alertGyroSensorNotFound();
                    else {
                        // The rate is given as 30000 microseconds, about one reading every 30 ms.
                        if (mSM.registerListener( this, mSM.getDefaultSensor( Sensor.TYPE_ROTATION_VECTOR ), 30000 ) )
                            THLLog.d( "DEBUG", "use sensor : TYPE_ROTATION_VECTOR." ) ;
                        else
                            THLLog.d( "DEBUG", "register sensor(Sensor.TYPE_ROTATION_VECTOR) listener failed." ) ;
                    }
                } else {
                    List<Sensor> sensorList = mSM.getSensorList(Sensor.TYPE_ORIENTATION);
                    if (0 == sensorList.size())
                        alertGyroSensorNotFound();
                    else {
                        if (mSM.registerListener( this, mSM.getDefaultSensor( Sensor.TYPE_ORIENTATION ), 30000 ) )
                            THLLog.d( "DEBUG", "use sensor : TYPE_ORIENTATION." ) ;
                        else
                            THLLog.d( "DEBUG", "register sensor(Sensor.TYPE_ORIENTATION) listener failed." ) ;
                    }
                }
            }
        } else {
            if (mSensorEnabled) {
                mSensorEnabled = isEnable;
                THLLog.d("DEBUG", "unregister sensor.");
                mSM.unregisterListener(this);
            }
        }
    }

    /**
     * Shows a dialog whose OK button only dismisses it.
     */
    public void alertGyroSensorNotFound() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
        builder.setTitle("Sensor(Gyro) not found.");
        builder.setMessage("Please use touchpad instead.");

      builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
          }
      });
        builder.show();
    }
}
