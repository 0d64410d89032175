/*
 * Turns taps on an on-screen keyboard into key reports sent through BLEDongleManager.cmdKey, as a
 * modifier byte and a key byte. createView inflates the main pager (English, number and symbol
 * pages) and the head pager (F1 to F12, and a control row), then wires every button to this
 * object. A touch-down looks up the key's KBData in mMapIdKeyCode and starts a delayed auto-repeat
 * on mHandler. Touch-up sends the key once more, and release clears the repeat. The Ctrl, Alt and
 * Shift check boxes build a shared modifier mask that sendKey ORs into each report. Caps Lock is
 * either one-shot or locked by a double press.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ZenlaVan.BLE.iReemo2.BLEDongleManager;
import com.ZenlaVan.BLE.iReemo2.THLConfig;
import com.ZenlaVan.BLE.iReemo2.ui.KeyImage.EImage;
import com.ZenlaVan.BLE.iReemo2_TVBOX.R;
import com.ZenlaVan.Util.THLLog;
import com.ZenlaVan.Util.Util;

/**
 * Acts as the click, touch and check listener for all of its own buttons, so every handler below
 * dispatches on the view id. createView must run before any handler, because the handlers read
 * Config, mPager and BtnCapsLockOn, which only createView assigns.
 */
public class PageKeyboard implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener
{
	Context mContext = null;
	View mView = null;
	
	/**
	 * Assigned in createView. Every send path checks Config.hasBLE and does nothing when it is
	 * false.
	 */
	THLConfig Config = null;
	/**
	 * Fetched once, when the object is constructed, and reused for every cmdKey call.
	 */
	BLEDongleManager BTDongleMgr = THLApp.getDongleManager();
	
	boolean mUseCapsLock = true;
	/**
	 * One-shot Caps Lock state. It is set by a single press, and sendKey clears it after the next
	 * key, sending Caps Lock again.
	 */
	boolean mIsCapsLockOn = false;
	/**
	 * Set by two presses within CAPSLOCK_TWICE_PERIOD. While it is true, sendKey leaves Caps Lock
	 * on, and a single press no longer flips mIsCapsLockOn.
	 */
	boolean mIsDoubleCapsLockOn = false;
	/**
	 * Time in milliseconds of the last Caps Lock press that was outside the double-press window.
	 * Zero means no press has been seen yet. The double-press branch does not update it.
	 */
	long mTimeCapsLockPressed = 0;
	
	/**
	 * Caps Lock presses closer together than this are treated as a double press. For example,
	 * presses 200 ms apart count as double, and 400 ms apart count as two single presses.
	 */
	long CAPSLOCK_TWICE_PERIOD = 350;			//double press period in milliseconds
	
	/**
	 * Bit mask of the checked head-row modifiers: 0x01 for key_ctrl, 0x02 for key_shift and 0x04
	 * for key_alt. kbReleased sends it with key 0x00, so the modifiers stay held between keys.
	 */
	byte mKBModifier = 0x00;
	
	/**
	 * The three inflated main pages. Index i here pairs with row i of mKBKeys in createView, and
	 * with the page index that mPager reports.
	 */
	View mViewKB[] = new LinearLayout[3];
	/**
	 * Head pages: index 0 holds F1 to F12 and btn_switch, and index 1 holds the lock, modifier,
	 * Tab, Esc and btn_f1tof12 controls.
	 */
	View mHeadViewKB[] = new LinearLayout[2];
	
	RMViewPagerAdapter mPagerAdapter = null; 
	RMViewPager mPager = null;
	RMViewPagerAdapter mHeadPagerAdapter = null; 
	RMViewPager mHeadPager = null;
	
    /**
     * Delay in milliseconds from touch-down to the first repeated send. A tap released sooner
     * sends exactly once, from ACTION_UP.
     */
    final int TIME_FIRST_KEY = 800;			//millisecond
	/**
	 * Finger travel, in the event's x/y units, beyond which a held key is released, as if the
	 * touch were abandoned.
	 */
	final float CANCLE_X = 20; 
	final float CANCLE_Y = 20; 
	/**
	 * Touch-down coordinates that ACTION_MOVE compares against, to measure how far the finger has
	 * travelled.
	 */
	float mDisX = 0.0f;
	float mDisY = 0.0f;
	
	//Caps Lock
	Button BtnCapsLockOn = null;
	
	//default English keyboard
	KeyImage[][] mKBKeys = new KeyImage[][]{
		{
		//English keys
			new KeyImage(R.id.key_a, EImage.KEY_A),
			new KeyImage(R.id.key_b, EImage.KEY_B),
			new KeyImage(R.id.key_c, EImage.KEY_C),
			new KeyImage(R.id.key_d, EImage.KEY_D),
			new KeyImage(R.id.key_e, EImage.KEY_E),
			new KeyImage(R.id.key_f, EImage.KEY_F),
			new KeyImage(R.id.key_g, EImage.KEY_G),
			new KeyImage(R.id.key_h, EImage.KEY_H),
			new KeyImage(R.id.key_i, EImage.KEY_I),
			new KeyImage(R.id.key_j, EImage.KEY_J),
			new KeyImage(R.id.key_k, EImage.KEY_K),
			new KeyImage(R.id.key_l, EImage.KEY_L),
			new KeyImage(R.id.key_m, EImage.KEY_M),
			new KeyImage(R.id.key_n, EImage.KEY_N),
			new KeyImage(R.id.key_o, EImage.KEY_O),
			new KeyImage(R.id.key_p, EImage.KEY_P),
			new KeyImage(R.id.key_q, EImage.KEY_Q),
			new KeyImage(R.id.key_r, EImage.KEY_R),
			new KeyImage(R.id.key_s, EImage.KEY_S),
			new KeyImage(R.id.key_t, EImage.KEY_T),
			new KeyImage(R.id.key_u, EImage.KEY_U),
			new KeyImage(R.id.key_v, EImage.KEY_V),
			new KeyImage(R.id.key_w, EImage.KEY_W),
			new KeyImage(R.id.key_x, EImage.KEY_X),
			new KeyImage(R.id.key_y, EImage.KEY_Y),
			new KeyImage(R.id.key_z, EImage.KEY_Z),
			new KeyImage(R.id.key_capslock, EImage.KEY_CAPSLOCK),
			new KeyImage(R.id.key_backspace, EImage.KEY_BACKSPACE),
			new KeyImage(R.id.key_number, EImage.KEY_SW_NUMBER),		//switch to number
			new KeyImage(R.id.key_bigspace, EImage.KEY_BIGSPACE),
			new KeyImage(R.id.key_enter, EImage.KEY_ENTER),
		//Arrow Keys
			new KeyImage(R.id.key_up, EImage.KEY_UP),
			new KeyImage(R.id.key_left, EImage.KEY_LEFT),
			new KeyImage(R.id.key_right, EImage.KEY_RIGHT),
			new KeyImage(R.id.key_down, EImage.KEY_DOWN)
		},
	//number view
		{
		//Number keys
			new KeyImage(R.id.key_0, EImage.KEY_0),
			new KeyImage(R.id.key_1, EImage.KEY_1),
			new KeyImage(R.id.key_2, EImage.KEY_2),
			new KeyImage(R.id.key_3, EImage.KEY_3),
			new KeyImage(R.id.key_4, EImage.KEY_4),
			new KeyImage(R.id.key_5, EImage.KEY_5),
			new KeyImage(R.id.key_6, EImage.KEY_6),
			new KeyImage(R.id.key_7, EImage.KEY_7),
			new KeyImage(R.id.key_8, EImage.KEY_8),
			new KeyImage(R.id.key_9, EImage.KEY_9),
			
			new KeyImage(R.id.key_dash, EImage.KEY_DASH),
			new KeyImage(R.id.key_slash, EImage.KEY_SLASH),
			new KeyImage(R.id.key_colon, EImage.KEY_COLON),
			new KeyImage(R.id.key_semicolon, EImage.KEY_SEMICOLON),
			new KeyImage(R.id.key_openparenthesis, EImage.KEY_OPENPARENTHESIS),
			new KeyImage(R.id.key_closeparenthesis, EImage.KEY_CLOSEPARENTHESIS),
			new KeyImage(R.id.key_dollar, EImage.KEY_DOLLAR),
			new KeyImage(R.id.key_and, EImage.KEY_AND),
			new KeyImage(R.id.key_at, EImage.KEY_AT),
			new KeyImage(R.id.key_symbol, EImage.KEY_SW_SYMBOL),		//switch to symbol key
			new KeyImage(R.id.key_dot, EImage.KEY_DOT),
			new KeyImage(R.id.key_comma, EImage.KEY_COMMA),
			new KeyImage(R.id.key_questionmark, EImage.KEY_QUESTIONMARK),
			new KeyImage(R.id.key_exclamationpoint, EImage.KEY_EXCLAMATIONPOINT),
			new KeyImage(R.id.key_singlequote, EImage.KEY_SINGLEQUOTE),
			new KeyImage(R.id.key_doublequote, EImage.KEY_DOUBLEQUOTE),
			
			new KeyImage(R.id.key_backspace, EImage.KEY_BACKSPACE),
			new KeyImage(R.id.key_abc, EImage.KEY_SW_ABC),				//switch to english key
			new KeyImage(R.id.key_bigspace, EImage.KEY_BIGSPACE),
			new KeyImage(R.id.key_enter, EImage.KEY_ENTER),
			
		//Arrow Keys
			new KeyImage(R.id.key_up, EImage.KEY_UP),
			new KeyImage(R.id.key_down, EImage.KEY_DOWN),
			new KeyImage(R.id.key_left, EImage.KEY_LEFT),
			new KeyImage(R.id.key_right, EImage.KEY_RIGHT)
		},
	//symbol view
		{
		//Symbol keys
			new KeyImage(R.id.key_openbracket, EImage.KEY_OPENBRACKET),
			new KeyImage(R.id.key_closebracket, EImage.KEY_CLOSEBRACKET),
			new KeyImage(R.id.key_openbrace, EImage.KEY_OPENBRACE),
			new KeyImage(R.id.key_closebrace, EImage.KEY_CLOSEBRACE),
			new KeyImage(R.id.key_poundsign, EImage.KEY_POUNDSIGN),
			new KeyImage(R.id.key_percent, EImage.KEY_PERCENT),
			new KeyImage(R.id.key_caret, EImage.KEY_CARET),
			new KeyImage(R.id.key_asterisk, EImage.KEY_ASTERISK),
			new KeyImage(R.id.key_plus, EImage.KEY_PLUS),
			new KeyImage(R.id.key_equal, EImage.KEY_EQUAL),
			new KeyImage(R.id.key_underscore, EImage.KEY_UNDERSCORE),
			new KeyImage(R.id.key_backslash, EImage.KEY_BACKSLASH),
			new KeyImage(R.id.key_verticalbar, EImage.KEY_VERTICALBAR),
			new KeyImage(R.id.key_tilde, EImage.KEY_TILDE),
			new KeyImage(R.id.key_lessthan, EImage.KEY_LESSTHAN),
			new KeyImage(R.id.key_greaterthan, EImage.KEY_GREATERTHAN),
			new KeyImage(R.id.key_sad, EImage.KEY_SAD),
			new KeyImage(R.id.key_cry, EImage.KEY_CRY),
			new KeyImage(R.id.key_smile, EImage.KEY_SMILE),
			
			new KeyImage(R.id.key_number, EImage.KEY_SW_NUMBER),
			new KeyImage(R.id.key_dot, EImage.KEY_DOT),
			new KeyImage(R.id.key_comma, EImage.KEY_COMMA),
			new KeyImage(R.id.key_questionmark, EImage.KEY_QUESTIONMARK),
			new KeyImage(R.id.key_exclamationpoint, EImage.KEY_EXCLAMATIONPOINT),
			new KeyImage(R.id.key_singlequote, EImage.KEY_SINGLEQUOTE),
			new KeyImage(R.id.key_bigdot, EImage.KEY_BIGDOT),
			
			new KeyImage(R.id.key_backspace, EImage.KEY_BACKSPACE),
			new KeyImage(R.id.key_abc, EImage.KEY_SW_ABC),				//switch to english key
			new KeyImage(R.id.key_bigspace, EImage.KEY_BIGSPACE),
			new KeyImage(R.id.key_enter, EImage.KEY_ENTER),
			
		//Arrow Keys
			new KeyImage(R.id.key_up, EImage.KEY_UP),
			new KeyImage(R.id.key_down, EImage.KEY_DOWN),
			new KeyImage(R.id.key_left, EImage.KEY_LEFT),
			new KeyImage(R.id.key_right, EImage.KEY_RIGHT)
		},
		
		//thl spell
		{
			new KeyImage(R.id.key_spell_1, EImage.KEY_SPELL_1),
			new KeyImage(R.id.key_spell_2, EImage.KEY_SPELL_2),
			new KeyImage(R.id.key_spell_3, EImage.KEY_SPELL_3),
			new KeyImage(R.id.key_spell_4, EImage.KEY_SPELL_4),
			new KeyImage(R.id.key_spell_5, EImage.KEY_SPELL_5),
			new KeyImage(R.id.key_spell_6, EImage.KEY_SPELL_6),
			new KeyImage(R.id.key_spell_7, EImage.KEY_SPELL_7),
			new KeyImage(R.id.key_spell_8, EImage.KEY_SPELL_8),
			new KeyImage(R.id.key_spell_9, EImage.KEY_SPELL_9),
			new KeyImage(R.id.key_spell_0, EImage.KEY_SPELL_0),
			new KeyImage(R.id.key_spell_uh, EImage.KEY_SPELL_UH),
			new KeyImage(R.id.key_spell_q, EImage.KEY_SPELL_Q),
			new KeyImage(R.id.key_spell_w, EImage.KEY_SPELL_W),
			new KeyImage(R.id.key_spell_e, EImage.KEY_SPELL_E),
			new KeyImage(R.id.key_spell_r, EImage.KEY_SPELL_R),
			new KeyImage(R.id.key_spell_t, EImage.KEY_SPELL_T),
			new KeyImage(R.id.key_spell_y, EImage.KEY_SPELL_Y),
			new KeyImage(R.id.key_spell_u, EImage.KEY_SPELL_U),
			new KeyImage(R.id.key_spell_i, EImage.KEY_SPELL_I),
			new KeyImage(R.id.key_spell_o, EImage.KEY_SPELL_O),
			new KeyImage(R.id.key_spell_p, EImage.KEY_SPELL_P),
			new KeyImage(R.id.key_spell_a, EImage.KEY_SPELL_A),
			new KeyImage(R.id.key_spell_s, EImage.KEY_SPELL_S),
			new KeyImage(R.id.key_spell_d, EImage.KEY_SPELL_D),
			new KeyImage(R.id.key_spell_f, EImage.KEY_SPELL_F),
			new KeyImage(R.id.key_spell_g, EImage.KEY_SPELL_G),
			new KeyImage(R.id.key_spell_h, EImage.KEY_SPELL_H),
			new KeyImage(R.id.key_spell_j, EImage.KEY_SPELL_J),
			new KeyImage(R.id.key_spell_k, EImage.KEY_SPELL_K),
			new KeyImage(R.id.key_spell_l, EImage.KEY_SPELL_L),
			new KeyImage(R.id.key_spell_un, EImage.KEY_SPELL_UN),
			new KeyImage(R.id.key_spell_z, EImage.KEY_SPELL_Z),
			new KeyImage(R.id.key_spell_x, EImage.KEY_SPELL_X),
			new KeyImage(R.id.key_spell_c, EImage.KEY_SPELL_C),
			new KeyImage(R.id.key_spell_v, EImage.KEY_SPELL_V),
			new KeyImage(R.id.key_spell_b, EImage.KEY_SPELL_B),
			new KeyImage(R.id.key_spell_n, EImage.KEY_SPELL_N),
			new KeyImage(R.id.key_spell_m, EImage.KEY_SPELL_M),
			new KeyImage(R.id.key_spell_ia, EImage.KEY_SPELL_IA),
			new KeyImage(R.id.key_spell_ou, EImage.KEY_SPELL_OU),
			new KeyImage(R.id.key_spell_oun, EImage.KEY_SPELL_OUN),
			new KeyImage(R.id.key_backspace, EImage.KEY_BIG_BACKSPACE),
			new KeyImage(R.id.key_number, EImage.KEY_SW_NUMBER),		//switch to number
			new KeyImage(R.id.key_english, EImage.KEY_ENGLISH),		
			new KeyImage(R.id.key_smallspace, EImage.KEY_SMALLSPACE),
			new KeyImage(R.id.key_enter, EImage.KEY_ENTER),
			//Arrow Keys
			new KeyImage(R.id.key_up, EImage.KEY_UP),
			new KeyImage(R.id.key_down, EImage.KEY_DOWN),
			new KeyImage(R.id.key_left, EImage.KEY_LEFT),
			new KeyImage(R.id.key_right, EImage.KEY_RIGHT)
		}
	};

	
	//default head keyboard keys
	KeyImage[][] mHeadKBKeys = new KeyImage[][]{
			{
				new KeyImage(R.id.key_f1, EImage.KEY_F1),
				new KeyImage(R.id.key_f2, EImage.KEY_F2),
				new KeyImage(R.id.key_f3, EImage.KEY_F3),
				new KeyImage(R.id.key_f4, EImage.KEY_F4),
				new KeyImage(R.id.key_f5, EImage.KEY_F5),
				new KeyImage(R.id.key_f6, EImage.KEY_F6),
				new KeyImage(R.id.key_f7, EImage.KEY_F7),
				new KeyImage(R.id.key_f8, EImage.KEY_F8),
				new KeyImage(R.id.key_f9, EImage.KEY_F9),
				new KeyImage(R.id.key_f10, EImage.KEY_F10),
				new KeyImage(R.id.key_f11, EImage.KEY_F11),
				new KeyImage(R.id.key_f12, EImage.KEY_F12)
			}
	};
	
	/**
	 * View id to KBData, filled by createIdKeyMap. Ids with no entry, such as the page-switch and
	 * Caps Lock buttons, give null in kbPressed, so no repeat starts and sendKey sends nothing.
	 */
	SparseArray<KBData> mMapIdKeyCode = new SparseArray<KBData>();
	
	//Repeat key press
	Handler mHandler = new Handler(){
		// The handler is only used to post and remove the two repeat runnables. They run on the
		// looper of the thread that constructed this object.
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
		}
	};
	/**
	 * The key currently held down, or null. The runnables and sendKey stop as soon as it is null,
	 * so kbReleased ends repeating by clearing it and removing the callbacks.
	 */
	KBData mRepeatKey = null;
	/**
	 * Runs TIME_FIRST_KEY after touch-down. It schedules the steady repeat before sending, so a
	 * key held from 0 ms is sent at 800, 1300, 1500, 1700 ms and so on.
	 */
	Runnable hrunFirstKey = new Runnable(){
		@Override
		public void run()
		{
			// Guards against a release that happened after this runnable was posted but before it
			// ran.
			if(mRepeatKey != null)
			{
				mHandler.postDelayed(hrunRepeatKey, 500);
				sendKey();				//send first pressed
			}
		}
	};
	
	/**
	 * Steady repeat, which reposts itself every 200 ms until kbReleased removes it or clears
	 * mRepeatKey.
	 */
	Runnable hrunRepeatKey = new Runnable(){
		@Override
		public void run()
		{
			if(mRepeatKey != null)
			{
				mHandler.postDelayed(hrunRepeatKey, 200);
				sendKey();
			}
		}
	};
	
	/**
	 * Builds the whole keyboard view and returns its root. Every field the handlers use is set
	 * here, so this must be called before the view receives any touches.
	 */
	public View createView(Context context)
	{
		mContext = context;
		Config = THLApp.getConfig();
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		// Root layout that holds both pagers. The pages are inflated with no parent and are handed
		// to the pager adapters below.
		mView = inflater.inflate(R.layout.page_view_keyboard, null);
		//init page views
		mViewKB[0] = inflater.inflate(R.layout.view_keyboard_english, null);
		mViewKB[1] = inflater.inflate(R.layout.view_keyboard_number, null);
		mViewKB[2] = inflater.inflate(R.layout.view_keyboard_symbol, null);
		
		// The adapter takes its views from mViewKB in array order, so pager item 0, 1 and 2 match
		// page indexes 0, 1 and 2 in onClick and sendKey.
		mPagerAdapter = new RMViewPagerAdapter();
		mPagerAdapter.addAllViews(mViewKB);
		mPager = (RMViewPager) mView.findViewById(R.id.kb_pager);
		mPager.setAdapter(mPagerAdapter);
		mPager.setEnabled(true);
		// Starts on the English page. sendKey and onTouch read mPager.getCurrentItem() to choose
		// the key row and the modifier behaviour.
		mPager.setCurrentItem(0, true);
		
		//head view
		mHeadViewKB[0] = inflater.inflate(R.layout.view_keyboard_head_f1_12, null);
		mHeadViewKB[1] = inflater.inflate(R.layout.view_keyboard_head_ctrl_btn, null);
		mHeadPagerAdapter = new RMViewPagerAdapter();
		mHeadPagerAdapter.addAllViews(mHeadViewKB);
		// The head pager is switched between its two pages by btn_switch and btn_f1tof12 in
		// onClick.
		mHeadPager = (RMViewPager) mView.findViewById(R.id.kbhead_pager);
		mHeadPager.setAdapter(mHeadPagerAdapter);
		mHeadPager.setEnabled(true);
		mHeadPager.setCurrentItem(0, true);
		
		//set all button to listen on click events
		for(int i = 0; i < mViewKB.length; ++i)
		{
			// For each inflated page, looks up every key listed in that page's mKBKeys row. Ids
			// that are missing from a layout give null and are skipped. The same id, such as
			// key_backspace, is found separately on each page.
			for(KeyImage ki : mKBKeys[i])
			{
				// Every button gets both listeners. onTouch handles press, repeat and send, and
				// onClick handles page switching, Caps Lock and the multi-key sequences.
				Button btn = (Button) mViewKB[i].findViewById(ki.id);
				if(btn != null)
				{ btn.setOnClickListener(this); btn.setOnTouchListener(this);}
				
				// setBackground needs the API level checked here. On older versions, the button
				// keeps the background from its layout.
				if(btn != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					btn.setBackground(ki.getStateList(context));
				
			}
		}
		
		
		// Head keys F1 to F12 are wired the same way as the main keys, but only against head page
		// 0.
		for(KeyImage ki : mHeadKBKeys[0])
		{
			Button btn = (Button) mHeadViewKB[0].findViewById(ki.id);
			if(btn != null)
			{ btn.setOnClickListener(this); btn.setOnTouchListener(this); }
			
			if(btn != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				btn.setBackground(ki.getStateList(context));
		}
		
		//handle checkbox clicked
		int[] res_ids = { R.id.btn_lock, R.id.key_ctrl, R.id.key_alt, R.id.key_shift };
		// These four check boxes feed onCheckedChanged. findViewById is not null-checked here, so
		// each id must be present in the control-row layout.
		for(int id : res_ids)
		{
			CheckBox btn = (CheckBox) mHeadViewKB[1].findViewById(id);
			btn.setOnCheckedChangeListener(this);
		}
		
		res_ids = new int[]{ R.id.key_tab, R.id.key_esc, R.id.btn_f1tof12 };
		for(int id : res_ids)
		{
			Button btn = (Button) mHeadViewKB[1].findViewById(id);
			if(btn != null)
			{
				// btn_f1tof12 only switches the head page, so it gets no touch listener and never
				// starts a key press or repeat.
				if(id != R.id.btn_f1tof12)
				{
					btn.setOnTouchListener(this);
					btn.setOnClickListener(this);
				}
				else
					btn.setOnClickListener(this);
			}
		}



		// btn_switch shows the control row. It has only a click listener, so touching it never
		// sends a key.
		Button btn = (Button) mHeadViewKB[0].findViewById(R.id.btn_switch);
		if(btn != null)
			btn.setOnClickListener(this);
		
		//Caps Lock button
		BtnCapsLockOn = (Button) mViewKB[0].findViewById(R.id.key_capslock);
		// Sets the same click listener again on the Caps Lock button, which the page loop already
		// wired.
		BtnCapsLockOn.setOnClickListener(this);
				
		// The id map is filled last. It is only read from touch events, which cannot arrive before
		// the view is returned.
		createIdKeyMap();
		
		return mView;
	}

	/**
	 * Does nothing. A repeat that is still pending stays posted on mHandler until kbReleased runs.
	 */
	public void destroyView()
	{
	}
	
	//when check box clicked
	@Override
	public  void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Sets or clears one bit of mKBModifier per check box. For example, Ctrl then Shift
		// checked gives 0x01 | 0x02 = 0x03, and unchecking Ctrl then gives 0x03 & 0xFE = 0x02. The
		// compound assignment narrows the result back to a byte.
		int id = buttonView.getId();
		if(R.id.key_ctrl == id){
			if(isChecked)
				mKBModifier |= 0x01;
			else
				mKBModifier &= 0xFE;
		}
		else if(R.id.key_alt == id){
			if(isChecked)
				mKBModifier |= 0x04;
			else
				mKBModifier &= 0xFB;
		}
		else if(R.id.key_shift == id){
			if(isChecked)
				mKBModifier |= 0x02;
			else
				mKBModifier &= 0xFD;
		}
	}
	
	//called when key up or key down event occur
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		int id = v.getId();
		// Returns false at the end, so the button's own press state and click handling still run.
		// This is why onClick also fires after ACTION_UP.
		int action = event.getAction();		
		
		// The current main page, used to pick which mKBKeys row to search for the touched key.
		int page = mPager.getCurrentItem();

		
        // Space keys skip this block. Every other key computes a position over itself on down, and
        // pauses for 100 ms on up, cancel or outside.
        if(R.id.key_bigspace != id&&
           R.id.key_smallspace != id)
        {
        	if(action == MotionEvent.ACTION_DOWN)
        	{
	        	int[] pos = new int[2];
	        	v.getLocationInWindow(pos);
	        	android.util.Log.d("DEBUG", "pos(" + pos[0] + ", " + pos[1] + ")");
	        	// Centres a box of width Util.realX(120) over the key horizontally. For a key at x
	        	// = 300 that is 80 wide, with a box width of 120, pos[0] becomes 300 + 40 - 60 =
	        	// 280.
	        	pos[0] += ( v.getWidth() / 2 - 
	        				           Util.realX(120 ) / 2);
	        	
	        	//correct position
	        	if(pos[0] < 0) pos[0] = 0;
	        	// Clamps to the left edge at 0, then shifts left by one box width when the box
	        	// would pass Util.realWidth.
	        	if(pos[0] + Util.realX(120) > Util.realWidth)
	        		pos[0] -= Util.realX(120);
	        	
	        	// Places the box above the key by subtracting two scaled heights from the key's
	        	// window y.
	        	pos[1] -= (Util.realY(160) + Util.realY(100));
	        	
				for(KeyImage ki : mKBKeys[page])
				{
					if(ki.id == id)
					{
						// Builds the key's drawable states on demand, when getStateList has not
						// yet filled drawPressed.
						if(ki.drawPressed == null)
							ki.getStateList(mContext);
						android.util.Log.d("DEBUG", "pos(" + pos[0] + ", " + pos[1] + ")");
						android.util.Log.d("DEBUG", "realx(" + Util.realX(120) + 
								", realy" + Util.realY(160) + ")");
					}
				}
        	}
        	else if (MotionEvent.ACTION_CANCEL == action ||
                     MotionEvent.ACTION_OUTSIDE == action ||
                     MotionEvent.ACTION_UP == action)
        	{
        		// Blocks the thread that handles touch events for 100 ms before the release
        		// handling below.
        		try
        		{
        			Thread.sleep(100);
        		} catch (InterruptedException e){
        			e.printStackTrace();
        		}
        	}
        	
        }
        
        // Down marks the view pressed, starts the repeat timer through kbPressed and records the
        // start point for the move threshold.
        if(action == MotionEvent.ACTION_DOWN)
        {
        	v.setPressed(true);
        	kbPressed(id);
        	mDisX = event.getX();
        	mDisY = event.getY();
        }
        else if(MotionEvent.ACTION_MOVE == action)
		{
			int x = (int) event.getX();  
		    int y = (int) event.getY();  
		    // A move of more than 20 on either axis releases the key. Because mRepeatKey becomes
		    // null, the later ACTION_UP sends nothing.
		    if(CANCLE_X < Math.abs(x-mDisX) || CANCLE_Y < Math.abs(y-mDisY) )
		    {   
		         kbReleased();
		    }  
			THLLog.d("DEBUG", "DisXY(" +  Math.abs(x-mDisX)  + ", " + Math.abs(y-mDisY)  + ").");
		}
		else if (MotionEvent.ACTION_UP == action)
		{
			// Sends the key once on lift, then releases it. A quick tap is therefore sent here and
			// not by the repeat runnables.
			sendKey();
			kbReleased();
		}
        else if (MotionEvent.ACTION_CANCEL == action || 
                 MotionEvent.ACTION_OUTSIDE == action)
        {
        	// A cancelled or outside touch releases the key without sending it.
        	kbReleased();
        }
		return false;
	}
	
	/**
	 * Handles the buttons that do something other than send a single mapped key. Mapped keys are
	 * sent by onTouch, and they have no branch here.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		long currTime = 0;
		
		// Caps Lock state machine. First press at 0 ms: the caps flag turns on, Caps Lock is sent,
		// and the lit drawable is shown. A second press at 200 ms flips the flag back, but it
		// enters double mode with the lit drawable and sends nothing more. While in double mode, a
		// lone press only records its time. Another press within 350 ms of it leaves double mode,
		// sends Caps Lock again and shows the unlit drawable.
		if(R.id.key_capslock == id)
		{
			// In double mode the one-shot flag is frozen, so sendKey cannot turn Caps Lock off
			// after a key.
			if(! mIsDoubleCapsLockOn)
				mIsCapsLockOn = ! mIsCapsLockOn;
			currTime = System.currentTimeMillis();
			// A zero timestamp means this is the first press ever, which always takes the
			// single-press branch.
			if(0 == mTimeCapsLockPressed || CAPSLOCK_TWICE_PERIOD < (currTime - mTimeCapsLockPressed))
			{
				mTimeCapsLockPressed = currTime;
				
				if(! mIsDoubleCapsLockOn)
				{
					// Both branches send the same Caps Lock press and release. The host toggles
					// its own state on each press, so only the drawable differs.
					if(Config.hasBLE)
					{
						if(mIsCapsLockOn)
						{
							// 0x39 is the key byte this class uses for Caps Lock everywhere. The
							// 0x00, 0x00 report that follows releases it.
							BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x39);
							BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x00);
							BtnCapsLockOn.setBackgroundResource(R.drawable.key_capslock_002);
						}
						else
						{
							//send key
							BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x39);
							BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x00);
							
							BtnCapsLockOn.setBackgroundResource(R.drawable.key_capslock_001);
						}
					}
				}
			}
			else
			{
				// The timestamp is not updated here, so a third press at 300 ms is measured from
				// the first press and also takes this branch, flipping double mode back off.
				mIsDoubleCapsLockOn = mIsDoubleCapsLockOn ? false : true;
				
				if(mIsDoubleCapsLockOn)
				{
					BtnCapsLockOn.setBackgroundResource(R.drawable.key_capslock_002);
				}
				else
				{
					// Entering double mode sends nothing, because the single press just before it
					// already sent Caps Lock. Leaving double mode sends Caps Lock to turn the
					// host's state back off.
					if(Config.hasBLE)
					{
						BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x39);
						BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x00);
						
						BtnCapsLockOn.setBackgroundResource(R.drawable.key_capslock_001);
					}
				}
			}
		}
		else if (R.id.key_number == id)
	    {
	        // Page switches only change the visible page. Any held key state is cleared by
	        // onTouch's own release.
	        mPager.setCurrentItem(1, true);
	    }
	    else if (R.id.key_english == id)
	    {
	        mPager.setCurrentItem(0, true);
	    }
	    else if (R.id.btn_f1tof12 == id)
	    {
	        mHeadPager.setCurrentItem(0, true);
	    }
	    else if (R.id.btn_switch == id)
	    {
	        mHeadPager.setCurrentItem(1, true);
	    }
		else if(R.id.key_symbol == id)
		{
			mPager.setCurrentItem(2, true);
		}
		else if(R.id.key_abc == id)
		{
			mPager.setCurrentItem(0, true);
		}
		else if(R.id.key_sad == id)
		{
			// Each of these three keys types a three-character sequence, as press and release
			// pairs with modifier 0x02, the same bit key_shift sets. The trailing comments give
			// the characters produced.
			if(Config.hasBLE)
			{
				BTDongleMgr.cmdKey((byte) 0x02, (byte) 0x37);		//>
				BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x00);
				
				BTDongleMgr.cmdKey((byte) 0x02, (byte) 0x2D);		//_
				BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x00);
				
				BTDongleMgr.cmdKey((byte) 0x02, (byte) 0x36);		//<
				BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x00);
			}
		}
		else if(R.id.key_cry == id)
		{
			if(Config.hasBLE)
			{
				BTDongleMgr.cmdKey((byte) 0x02, (byte) 0x17);
				BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x00);
				
				BTDongleMgr.cmdKey((byte) 0x02, (byte) 0x2D);		//_
				BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x00);
				
				BTDongleMgr.cmdKey((byte) 0x02, (byte) 0x17);
				BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x00);
			}
		}
		else if(R.id.key_smile == id)
		{
			if(Config.hasBLE)
			{
				BTDongleMgr.cmdKey((byte) 0x02, (byte) 0x23);
				BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x00);
				
				BTDongleMgr.cmdKey((byte) 0x02, (byte) 0x2D);		//_
				BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x00);
				
				BTDongleMgr.cmdKey((byte) 0x02, (byte) 0x23);		//^
				BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x00);
			}
		}
	}
	
	
	/**
	 * Fills the id map used by kbPressed. A later put for the same id replaces the earlier entry,
	 * and each page's shared keys, such as key_backspace and key_enter, use one entry whatever
	 * page they are on.
	 */
	void createIdKeyMap()
	{
        // sendKey reads each entry's modifier and key fields. Entries for shifted symbols carry
        // 0x02 in the middle argument, the same Shift bit used by onCheckedChanged.
        mMapIdKeyCode.put(R.id.key_tab, new KBData((byte) 0x00, (byte) 0x00, (byte) 0x2B)); 
        mMapIdKeyCode.put(R.id.key_esc, new KBData((byte) 0x00, (byte) 0x00, (byte) 0x29, false)); 
        //Arrow
        mMapIdKeyCode.put(R.id.key_left, new KBData((byte) 0x00, (byte) 0x00, (byte) 0x50)); 
        mMapIdKeyCode.put(R.id.key_right, new KBData((byte) 0x00, (byte) 0x00, (byte) 0x4F)); 
        mMapIdKeyCode.put(R.id.key_up, new KBData((byte) 0x00, (byte) 0x00, (byte) 0x52)); 
        mMapIdKeyCode.put(R.id.key_down, new KBData((byte) 0x00, (byte) 0x00, (byte) 0x51)); 
        //English normal
        mMapIdKeyCode.put(R.id.key_a, new KBData((byte) 0x61, (byte) 0x00, (byte) 0x04)); 
        mMapIdKeyCode.put(R.id.key_b, new KBData((byte) 0x62, (byte) 0x00, (byte) 0x05)); 
        mMapIdKeyCode.put(R.id.key_c, new KBData((byte) 0x63, (byte) 0x00, (byte) 0x06)); 
        mMapIdKeyCode.put(R.id.key_d, new KBData((byte) 0x64, (byte) 0x00, (byte) 0x07)); 
        mMapIdKeyCode.put(R.id.key_e, new KBData((byte) 0x65, (byte) 0x00, (byte) 0x08)); 
        mMapIdKeyCode.put(R.id.key_f, new KBData((byte) 0x66, (byte) 0x00, (byte) 0x09)); 
        mMapIdKeyCode.put(R.id.key_g, new KBData((byte) 0x67, (byte) 0x00, (byte) 0x0A)); 
        mMapIdKeyCode.put(R.id.key_h, new KBData((byte) 0x68, (byte) 0x00, (byte) 0x0B)); 
        mMapIdKeyCode.put(R.id.key_i, new KBData((byte) 0x69, (byte) 0x00, (byte) 0x0C)); 
        mMapIdKeyCode.put(R.id.key_j, new KBData((byte) 0x6A, (byte) 0x00, (byte) 0x0D)); 
        mMapIdKeyCode.put(R.id.key_k, new KBData((byte) 0x6B, (byte) 0x00, (byte) 0x0E)); 
        mMapIdKeyCode.put(R.id.key_l, new KBData((byte) 0x6C, (byte) 0x00, (byte) 0x0F)); 
        mMapIdKeyCode.put(R.id.key_m, new KBData((byte) 0x6D, (byte) 0x00, (byte) 0x10)); 
        mMapIdKeyCode.put(R.id.key_n, new KBData((byte) 0x6E, (byte) 0x00, (byte) 0x11)); 
        mMapIdKeyCode.put(R.id.key_o, new KBData((byte) 0x6F, (byte) 0x00, (byte) 0x12)); 
        mMapIdKeyCode.put(R.id.key_p, new KBData((byte) 0x70, (byte) 0x00, (byte) 0x13)); 
        mMapIdKeyCode.put(R.id.key_q, new KBData((byte) 0x71, (byte) 0x00, (byte) 0x14)); 
        mMapIdKeyCode.put(R.id.key_r, new KBData((byte) 0x72, (byte) 0x00, (byte) 0x15)); 
        mMapIdKeyCode.put(R.id.key_s, new KBData((byte) 0x73, (byte) 0x00, (byte) 0x16)); 
        mMapIdKeyCode.put(R.id.key_t, new KBData((byte) 0x74, (byte) 0x00, (byte) 0x17)); 
        mMapIdKeyCode.put(R.id.key_u, new KBData((byte) 0x75, (byte) 0x00, (byte) 0x18)); 
        mMapIdKeyCode.put(R.id.key_v, new KBData((byte) 0x76, (byte) 0x00, (byte) 0x19)); 
        mMapIdKeyCode.put(R.id.key_w, new KBData((byte) 0x77, (byte) 0x00, (byte) 0x1A)); 
        mMapIdKeyCode.put(R.id.key_x, new KBData((byte) 0x78, (byte) 0x00, (byte) 0x1B)); 
        mMapIdKeyCode.put(R.id.key_y, new KBData((byte) 0x79, (byte) 0x00, (byte) 0x1C)); 
        mMapIdKeyCode.put(R.id.key_z, new KBData((byte) 0x7A, (byte) 0x00, (byte) 0x1D)); 
        //Control key
        mMapIdKeyCode.put(R.id.key_backspace, new KBData((byte) 0x00, (byte) 0x00, (byte) 0x2A)); 
        mMapIdKeyCode.put(R.id.key_bigspace, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x2C));
        mMapIdKeyCode.put(R.id.key_smallspace, new KBData((byte) 0x20,(byte) 0x00, (byte) 0x2C));  
        mMapIdKeyCode.put(R.id.key_enter, new KBData((byte) 0x00, (byte) 0x00, (byte) 0x28));
        //number normal
        mMapIdKeyCode.put(R.id.key_1, new KBData((byte) 0x31, (byte) 0x00, (byte) 0x1E)); 
        mMapIdKeyCode.put(R.id.key_2, new KBData((byte) 0x32, (byte) 0x00, (byte) 0x1F)); 
        mMapIdKeyCode.put(R.id.key_3, new KBData((byte) 0x33, (byte) 0x00, (byte) 0x20)); 
        mMapIdKeyCode.put(R.id.key_4, new KBData((byte) 0x34, (byte) 0x00, (byte) 0x21)); 
        mMapIdKeyCode.put(R.id.key_5, new KBData((byte) 0x35, (byte) 0x00, (byte) 0x22)); 
        mMapIdKeyCode.put(R.id.key_6, new KBData((byte) 0x36, (byte) 0x00, (byte) 0x23)); 
        mMapIdKeyCode.put(R.id.key_7, new KBData((byte) 0x37, (byte) 0x00, (byte) 0x24)); 
        mMapIdKeyCode.put(R.id.key_8, new KBData((byte) 0x38, (byte) 0x00, (byte) 0x25)); 
        mMapIdKeyCode.put(R.id.key_9, new KBData((byte) 0x39, (byte) 0x00, (byte) 0x26)); 
        mMapIdKeyCode.put(R.id.key_0, new KBData((byte) 0x30, (byte) 0x00, (byte) 0x27)); 
        mMapIdKeyCode.put(R.id.key_dash, new KBData((byte) 0x2D, (byte) 0x00, (byte) 0x2D)); 
        mMapIdKeyCode.put(R.id.key_equal, new KBData((byte) 0x3D, (byte) 0x00, (byte) 0x2E)); 
        //number symbol
        //first row
        mMapIdKeyCode.put(R.id.key_tilde, new KBData((byte) 0x7E, (byte) 0x02, (byte) 0x35));   //~
        mMapIdKeyCode.put(R.id.key_exclamationpoint, new KBData((byte) 0x21, (byte) 0x02, (byte) 0x1E));   //!
        mMapIdKeyCode.put(R.id.key_at, new KBData((byte) 0x40, (byte) 0x02, (byte) 0x1F));         //@
        mMapIdKeyCode.put(R.id.key_poundsign, new KBData((byte) 0x23, (byte) 0x02, (byte) 0x20));  //#
        mMapIdKeyCode.put(R.id.key_dollar, new KBData((byte) 0x24, (byte) 0x02, (byte) 0x21));     //$
        mMapIdKeyCode.put(R.id.key_percent, new KBData((byte) 0x25, (byte) 0x02, (byte) 0x22)); //%
        mMapIdKeyCode.put(R.id.key_caret, new KBData((byte) 0x5E, (byte) 0x02, (byte) 0x23));       //^
        mMapIdKeyCode.put(R.id.key_and, new KBData((byte) 0x26, (byte) 0x02, (byte) 0x24));   //&
        mMapIdKeyCode.put(R.id.key_asterisk, new KBData((byte) 0x2A, (byte) 0x02, (byte) 0x25)); //*
        mMapIdKeyCode.put(R.id.key_openparenthesis, new KBData((byte) 0x28, (byte) 0x02, (byte) 0x26));  //(
        mMapIdKeyCode.put(R.id.key_closeparenthesis, new KBData((byte) 0x29, (byte) 0x02, (byte) 0x27)); //)
        //second row
        mMapIdKeyCode.put(R.id.key_underscore, new KBData((byte) 0x5F, (byte) 0x02, (byte) 0x2D));   //_
        mMapIdKeyCode.put(R.id.key_plus, new KBData((byte) 0x2B, (byte) 0x02, (byte) 0x2E)); //+
        mMapIdKeyCode.put(R.id.key_doublequote, new KBData((byte) 0x22, (byte) 0x02, (byte) 0x34));    //"
        
        // The spell keys reuse the key bytes of the number and letter keys, all with no modifier.
        mMapIdKeyCode.put(R.id.key_spell_1, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x1E));
        mMapIdKeyCode.put(R.id.key_spell_2, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x1F));
        mMapIdKeyCode.put(R.id.key_spell_3, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x20));
        mMapIdKeyCode.put(R.id.key_spell_4, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x21));
        mMapIdKeyCode.put(R.id.key_spell_5, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x22));
        mMapIdKeyCode.put(R.id.key_spell_6, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x23));
        mMapIdKeyCode.put(R.id.key_spell_7, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x24));
        mMapIdKeyCode.put(R.id.key_spell_8, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x25));
        mMapIdKeyCode.put(R.id.key_spell_9, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x26));
        mMapIdKeyCode.put(R.id.key_spell_0, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x27));
        mMapIdKeyCode.put(R.id.key_spell_uh, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x2D));
        mMapIdKeyCode.put(R.id.key_spell_q, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x14));
        mMapIdKeyCode.put(R.id.key_spell_w, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x1A));
        mMapIdKeyCode.put(R.id.key_spell_e, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x08));
        mMapIdKeyCode.put(R.id.key_spell_r, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x15));
        mMapIdKeyCode.put(R.id.key_spell_t, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x17));
        mMapIdKeyCode.put(R.id.key_spell_y, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x1C));
        mMapIdKeyCode.put(R.id.key_spell_u, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x18));
        mMapIdKeyCode.put(R.id.key_spell_i, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x0C));
        mMapIdKeyCode.put(R.id.key_spell_o, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x12));
        mMapIdKeyCode.put(R.id.key_spell_p, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x13));
        mMapIdKeyCode.put(R.id.key_spell_a, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x04));
        mMapIdKeyCode.put(R.id.key_spell_s, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x16));
        mMapIdKeyCode.put(R.id.key_spell_d, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x07));
        mMapIdKeyCode.put(R.id.key_spell_f, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x09));
        mMapIdKeyCode.put(R.id.key_spell_g, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x0A));
        mMapIdKeyCode.put(R.id.key_spell_h, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x0B));
        mMapIdKeyCode.put(R.id.key_spell_j, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x0D));
        mMapIdKeyCode.put(R.id.key_spell_k, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x0E));
        mMapIdKeyCode.put(R.id.key_spell_l, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x0F));
        mMapIdKeyCode.put(R.id.key_spell_un, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x33));
        mMapIdKeyCode.put(R.id.key_spell_z, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x1D));
        mMapIdKeyCode.put(R.id.key_spell_x, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x1B));
        mMapIdKeyCode.put(R.id.key_spell_c, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x06));
        mMapIdKeyCode.put(R.id.key_spell_v, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x19));
        mMapIdKeyCode.put(R.id.key_spell_b, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x05));
        mMapIdKeyCode.put(R.id.key_spell_n, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x11));
        mMapIdKeyCode.put(R.id.key_spell_m, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x10));
        mMapIdKeyCode.put(R.id.key_spell_ia, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x36));
        mMapIdKeyCode.put(R.id.key_spell_ou, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x37));
        mMapIdKeyCode.put(R.id.key_spell_oun, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x38));
        
        //second row
        mMapIdKeyCode.put(R.id.key_openbracket, new KBData((byte) 0x5B, (byte) 0x00, (byte) 0x2F)); //* [
        mMapIdKeyCode.put(R.id.key_closebracket, new KBData((byte) 0x5D, (byte) 0x00, (byte) 0x30));   //]
        mMapIdKeyCode.put(R.id.key_semicolon, new KBData((byte) 0x3B, (byte) 0x00, (byte) 0x33));      //;
        mMapIdKeyCode.put(R.id.key_singlequote, new KBData((byte) 0x27, (byte) 0x00, (byte) 0x34));   //'
        
        //third row
        mMapIdKeyCode.put(R.id.key_backslash, new KBData((byte) 0x5C, (byte) 0x00, (byte) 0x31));     //\
        mMapIdKeyCode.put(R.id.key_comma, new KBData((byte) 0x2C, (byte) 0x00, (byte) 0x36));         //,
        mMapIdKeyCode.put(R.id.key_dot, new KBData((byte) 0x2E, (byte) 0x00, (byte) 0x37));       //.
        mMapIdKeyCode.put(R.id.key_slash, new KBData((byte) 0x2F, (byte) 0x00, (byte) 0x38)); ///
        
        //symbol keys
        //first row
        mMapIdKeyCode.put(R.id.key_openbrace, new KBData((byte) 0x7B, (byte) 0x02, (byte) 0x2F)); //* {
        mMapIdKeyCode.put(R.id.key_closebrace, new KBData((byte) 0x7D, (byte) 0x02, (byte) 0x30));  //}
        
        //second row
        mMapIdKeyCode.put(R.id.key_colon, new KBData((byte) 0x3A, (byte) 0x02, (byte) 0x33));    //:
        mMapIdKeyCode.put(R.id.key_verticalbar, new KBData((byte) 0x7C, (byte) 0x02, (byte) 0x31));    //|
        
        //third row
        mMapIdKeyCode.put(R.id.key_lessthan, new KBData((byte) 0x3C, (byte) 0x02, (byte) 0x36));   //<
        mMapIdKeyCode.put(R.id.key_greaterthan, new KBData((byte) 0x3E, (byte) 0x02, (byte) 0x37)); //>
        mMapIdKeyCode.put(R.id.key_questionmark, new KBData((byte) 0x3F, (byte) 0x02, (byte) 0x38)); //?
        mMapIdKeyCode.put(R.id.key_bigdot, new KBData((byte) 0x02, (byte) 0x01, (byte) 0x37));  //. keypad
        
        //head keys
        mMapIdKeyCode.put(R.id.key_f1, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x3A)); 
        mMapIdKeyCode.put(R.id.key_f2, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x3B)); 
        mMapIdKeyCode.put(R.id.key_f3, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x3C)); 
        mMapIdKeyCode.put(R.id.key_f4, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x3D)); 
        mMapIdKeyCode.put(R.id.key_f5, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x3E)); 
        mMapIdKeyCode.put(R.id.key_f6, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x3F)); 
        mMapIdKeyCode.put(R.id.key_f7, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x40)); 
        mMapIdKeyCode.put(R.id.key_f8, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x41)); 
        mMapIdKeyCode.put(R.id.key_f9, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x42)); 
        mMapIdKeyCode.put(R.id.key_f10, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x43)); 
        mMapIdKeyCode.put(R.id.key_f11, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x44)); 
        mMapIdKeyCode.put(R.id.key_f12, new KBData((byte) 0x20, (byte) 0x00, (byte) 0x45)); 
	}
	
	/**
	 * Returns true when the character encodes to more than one byte in the platform default
	 * charset. Android's default is UTF-8, so 'a' gives one byte and false, while a CJK character
	 * gives three bytes and true.
	 */
	boolean isUnicode(char c)
	{
		String unicodeStr = String.valueOf(c);
		if (unicodeStr.length()!=unicodeStr.getBytes().length)
		{
		   return true;
		  } 
		else
		{
		  return false;
		}
	}
	//判断一个字符是否是中文 
	boolean isChinese(char c) { 
	   // Classifies by Unicode block. Besides ideographs, it also accepts the general-punctuation,
	   // CJK-punctuation and half-width/full-width form blocks, so many punctuation marks return
	   // true too.
	   Character.UnicodeBlock ub = Character.UnicodeBlock.of(c); 
	   return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS 
	       || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS 
	       || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A 
	       || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION 
	       || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION 
	       || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS; 
	}
	
	/**
	 * Records the pressed key and schedules the first repeat. Ids without an entry leave
	 * mRepeatKey null, so no timer is posted and the later sendKey is a no-op.
	 */
	public void kbPressed(int id)
	{
		// This overwrites any key that is already held without removing its callbacks. Callers
		// rely on onTouch having released the previous key first.
		mRepeatKey = mMapIdKeyCode.get(id);
		
		THLLog.d("DEBUG", "kbPressed(" + id + "), (" + (mRepeatKey == null ? "null)" : "has data"));
		
		if(mRepeatKey != null)
		{
			mHandler.postDelayed(hrunFirstKey, TIME_FIRST_KEY);
		}
	}
	
	/**
	 * Ends the press. Clearing mRepeatKey before removing the callbacks means a runnable that is
	 * already running stops at its null check.
	 */
	public void kbReleased()
	{
		mRepeatKey = null;
		mHandler.removeCallbacks(hrunFirstKey);
		mHandler.removeCallbacks(hrunRepeatKey);
		
		// Sends a key-up report that keeps the checked modifiers held. With Ctrl checked, this
		// sends modifier 0x01 with key 0x00.
		if(Config.hasBLE)
			BTDongleMgr.cmdKey(mKBModifier, (byte) 0x00);
	}
	
	/**
	 * Sends one press and release for mRepeatKey. It is called from ACTION_UP and from both repeat
	 * runnables, and it does nothing when no key is held or Config.hasBLE is false.
	 */
	public void sendKey()
	{
		if(mRepeatKey != null)
		{
			THLLog.d("DEBUG", "sendKey(" + mRepeatKey.key + ")");
			if(Config.hasBLE)
			{
				
				// On the English and number pages, the checked head-row modifiers are ORed in.
				// With Ctrl checked and key_a held, the report is modifier 0x01 | 0x00 = 0x01. On
				// the symbol page only the entry's own modifier is used.
				if(mPager.getCurrentItem() == 0)
			    {
			        //force ctrl alt
					BTDongleMgr.cmdKey((byte) (mKBModifier | mRepeatKey.modifier), mRepeatKey.key);
			    }
			    else if(1 == mPager.getCurrentItem())
			    {
			        //force ctrl alt
			    	BTDongleMgr.cmdKey((byte) (mKBModifier | mRepeatKey.modifier), mRepeatKey.key);
			    }
				else
				{
					// This is the path taken by the symbol page, index 2.
					BTDongleMgr.cmdKey(mRepeatKey.modifier, mRepeatKey.key);
				}
                
                //release keys
                BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x00);
                
                //Caps Lock off
				if(! mIsDoubleCapsLockOn)
				{
					// One-shot Caps Lock: after the first key sent while it is on, it sends Caps
					// Lock again and shows the unlit drawable. During auto-repeat this happens on
					// the first repeated send.
					if(mIsCapsLockOn)
					{
						BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x39);
						BTDongleMgr.cmdKey((byte) 0x00, (byte) 0x00);
						// Clearing the flag here means the next key is sent without this extra
						// Caps Lock press.
						mIsCapsLockOn = false;
						BtnCapsLockOn.setBackgroundResource(R.drawable.key_capslock_001);
					}
				}
			}
		}
	}
}
