/*
 * Turns touches on a touchpad image and two button views into mouse reports sent through the BLE
 * dongle manager. createView inflates the layout, fetches the config that onTouch reads, and
 * registers this object as the touch listener of all three views, so it must run before any touch
 * arrives. One finger moves the pointer by the change since the last sent sample, and two fingers
 * send single wheel steps. A short, still tap on the pad sends a left press and release. The
 * gesture fields carry state from the down event through the move and up events of one gesture.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ZenlaVan.BLE.iReemo2.BLEDongleManager;
import com.ZenlaVan.BLE.iReemo2.THLConfig;
import com.ZenlaVan.BLE.iReemo2_TVBOX.R;
import com.ZenlaVan.Util.THLLog;

public class PageTouchPad implements View.OnTouchListener {

	Context mContext = null;
	View mView = null;
	/**
	 * Read when the object is built. THLApp creates the manager only on BLE-capable devices, and
	 * each call on it in onTouch is guarded by Config.hasBLE.
	 */
	BLEDongleManager BLEDongleMgr = THLApp.getDongleManager();
	THLConfig Config = null;

	// max touch duration (ms) for a tap to count as a click.
	final int CLICK_TIME = 150;
	/**
	 * Time of the last sent move or scroll. Both gestures share it for the 20 ms throttle.
	 */
	long mTimeMove = 0;

	final int CLICK_DELTA_X = 5, CLICK_DELTA_Y = 5;

	final int PAGE_REMOTE = 0;
	long mTimeMouseDown = 0;
	short mMouseDownX = 0, mMouseDownY = 0;
	short mMouseStartX = 0, mMouseStartY = 0;

	short mPageScrollX_1 = 0;
	long time_X1 = 0;

	short mPageScrollX_1_Now = 0;
	long time_X1_Now = 0;

	short mMouseScrollY = 0;

	Button MouseLeftbtn = null;
	Button MouseRightbtn = null;

	public PageTouchPad() {
	}

	public View createView(Context context) {
		mContext = context;
		Config = THLApp.getConfig();
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = layoutInflater.inflate(R.layout.page_view_touchpad, null);

		ImageView iv = (ImageView) mView.findViewById(R.id.tp_touchpad);
		iv.setOnTouchListener(this);

		MouseLeftbtn = (Button) mView.findViewById(R.id.tp_lbutton);
		MouseLeftbtn.setOnTouchListener(this);
		MouseRightbtn = (Button) mView.findViewById(R.id.tp_rbutton);
		MouseRightbtn.setOnTouchListener(this);

		return mView;
	}

	public void destroyView() {
	}

	public boolean onTouch(View v, MotionEvent event) {

		int view_id = v.getId();
		int action = event.getActionMasked();

		// Every event disables UIMain.mPager, and nothing in this class enables it again.
		UIMain.mPager.setEnabled(false);

		switch (action) {

		// A second finger lands as ACTION_POINTER_DOWN, so the pointer count is above one and only
		// the scroll baseline is set. getY() without an index reads the first pointer, so
		// scrolling follows that finger.
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_DOWN:
			if (R.id.tp_touchpad == view_id) {
				if (1 == event.getPointerCount()) {
					mMouseDownX = (short) event.getX();
					mMouseDownY = (short) event.getY();
					mMouseStartX = mMouseDownX;
					mMouseStartY = mMouseDownY;
					// ACTION_UP compares against this time and point to decide whether the touch
					// was a tap.
					mTimeMouseDown = System.currentTimeMillis();
				} else {
					mMouseScrollY = (short) event.getY();
				}
				return true;
			} else if (R.id.tp_lbutton == view_id) {
				if (Config.hasBLE) {
					// Button code 1 is sent for the left view and 2 for the right. Releasing
					// either one sends 0.
					BLEDongleMgr.cmdMouseButton((byte) 1);
				}
				THLLog.d("DEBUG", "Mouse LButton");
				MouseLeftbtn.setBackgroundResource(R.drawable.touch_leftclick_press);
				return true;
			} else if (R.id.tp_rbutton == view_id) {
				if (Config.hasBLE) {
					BLEDongleMgr.cmdMouseButton((byte) 2);
				}
				THLLog.d("DEBUG", "Mouse RButton");
				MouseRightbtn.setBackgroundResource(R.drawable.touch_rightclick_press);
				return true;
			}

			break;

		case MotionEvent.ACTION_MOVE: {
			long time = System.currentTimeMillis();
			// throttle BLE move events to one per 20 ms.
			if (Config.hasBLE && (20 <= (time - mTimeMove))) {
				mTimeMove = time;
				if (R.id.tp_touchpad == view_id) {
					if (1 == event.getPointerCount()) {
						short currX = (short) event.getX();
						short currY = (short) event.getY();
						// Deltas are measured from the previous sent sample, not from the down
						// point. For example, start (100, 200) and current (108, 195) give (8,
						// -5), and 108/195 then become the new start. A delta beyond a byte is clamped.
						byte deltaX = (byte) Math.max(-128, Math.min(127, currX - mMouseStartX));
						byte deltaY = (byte) Math.max(-128, Math.min(127, currY - mMouseStartY));

						BLEDongleMgr.cmdMouseMove(deltaX, deltaY, (byte) 0);
						mMouseStartX = currX;
						mMouseStartY = currY;
					} else if (2 == event.getPointerCount()) {
						short currY = (short) event.getY();
						// Only the sign of the motion is used, so each sent sample scrolls one
						// step however far the finger went. With baseline 290 and current 300 the
						// sign is 1, which is sent as 1 when scrollDir is SAME_AS_HAND and as -1
						// otherwise. The baseline moves only when a step is sent.
						byte delta = (byte) Integer.signum(currY - mMouseScrollY);
						if (0 != delta) {
							if (Config.scrollDir.equals(THLConfig.ScrollDir.SAME_AS_HAND)) {
								delta = (0 < delta) ? (byte) 1 : -1;
							} else {
								delta = (0 < delta) ? (byte) -1 : 1;
							}
							BLEDongleMgr.cmdMouseMove((byte) 0, (byte) 0, delta);
							mMouseScrollY = currY;
						}
					}
					// Moves dropped by the throttle fall through to break and return false.
					return true;
				}
			}
		}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			if (R.id.tp_touchpad == view_id) {
				short currX = (short) event.getX();
				short currY = (short) event.getY();

				int timeElapsed = (int) (System.currentTimeMillis() - mTimeMouseDown);
				// A tap needs under 150 ms and under 5 px on each axis from the down point. A down
				// at (100, 200) and an up 80 ms later at (103, 198) send press 1 and then release
				// 0.
				if (Config.hasBLE && (CLICK_TIME > timeElapsed)) {
					if ((CLICK_DELTA_X > Math.abs(currX - mMouseDownX))
							&& (CLICK_DELTA_Y > Math.abs(currY - mMouseDownY))) {
						BLEDongleMgr.cmdMouseButton((byte) 1);
						BLEDongleMgr.cmdMouseButton((byte) 0);
						THLLog.d("DEBUG", "Touchpad LButton click.");
					}
				}
				// Clears the scroll baseline. The next two-finger gesture sets it again on
				// ACTION_POINTER_DOWN.
				mMouseScrollY = 0;

				THLLog.d("DEBUG",
						"Touch up(" + timeElapsed + "), deltaXY(" + (currX - mMouseDownX) + ", " + (currY - mMouseDownY)
								+ ")");
				return true;
			} else if (R.id.tp_lbutton == view_id || R.id.tp_rbutton == view_id) {
				if (Config.hasBLE) {
					// Release code 0 serves both buttons; the matching background is restored
					// below.
					BLEDongleMgr.cmdMouseButton((byte) 0);
				}
				if (R.id.tp_lbutton == view_id) {
					MouseLeftbtn.setBackgroundResource(R.drawable.touch_leftclick_normal);
				} else {
					MouseRightbtn.setBackgroundResource(R.drawable.touch_rightclick_normal);
				}
				THLLog.d("DEBUG", "Mouse Button up.");
				return true;
			}
			break;
		}

		return false;
	}
}
