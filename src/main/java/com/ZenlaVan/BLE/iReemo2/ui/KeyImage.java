/*
 * Maps each on-screen key or remote button to drawable resources and turns them into a
 * StateListDrawable for a view background. An EImage constant holds the resource ids for the
 * normal, pressed and disabled looks, and a KeyImage ties one constant to a layout id, a name or
 * both. getStateList loads those resources into the three draw fields, fills in any state marked
 * IMG_AUTO_GEN by tinting the normal bitmap, and builds the state list. releaseDrawable detaches
 * and drops those same fields; a later getStateList loads them again.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.ZenlaVan.BLE.iReemo2_TVBOX.R;

public class KeyImage {
	
	/**
	 * Marks a state whose image getStateList generates from the normal bitmap. Being negative, it
	 * also fails the > 0 check, so no resource is loaded for it.
	 */
	static final int IMG_AUTO_GEN = -1;
	/**
	 * A resource id of 0 means no image for that state. getStateList loads nothing for it and,
	 * since only IMG_AUTO_GEN triggers generation, builds nothing either.
	 */
	static final int IMG_EMPTY = 0;
	
	/**
	 * Stays -1 when the name-only constructor is used.
	 */
	public int id = -1;
	/**
	 * Stays empty when the two-argument constructor is used or a null name reaches the
	 * three-argument one.
	 */
	public String name = "";
	/**
	 * getStateList fills the three drawables and releaseDrawable clears them. In between, they are
	 * the same objects the returned StateListDrawable holds.
	 */
	public Drawable drawNormal = null;
	public Drawable drawPressed = null;
	public Drawable drawDisabled = null;
	
	/**
	 * Must be non-null before getStateList, which reads its ids without a check.
	 */
	public EImage image;
	
	/**
	 * Every constant here gives explicit normal and pressed resources and 0 for disabled.
	 * getStateList therefore loads two images and generates none for these keys.
	 */
	public enum EImage {
		KEY_A(R.drawable.key_a_001, R.drawable.key_a_002, 0),
		KEY_B(R.drawable.key_b_001, R.drawable.key_b_002, 0),
		KEY_C(R.drawable.key_c_001, R.drawable.key_c_002, 0),
		KEY_D(R.drawable.key_d_001, R.drawable.key_d_002, 0),
		KEY_E(R.drawable.key_e_001, R.drawable.key_e_002, 0),
		KEY_F(R.drawable.key_f_001, R.drawable.key_f_002, 0),
		KEY_G(R.drawable.key_g_001, R.drawable.key_g_002, 0),
		KEY_H(R.drawable.key_h_001, R.drawable.key_h_002, 0),
		KEY_I(R.drawable.key_i_001, R.drawable.key_i_002, 0),
		KEY_J(R.drawable.key_j_001, R.drawable.key_j_002, 0),
		KEY_K(R.drawable.key_k_001, R.drawable.key_k_002, 0),
		KEY_L(R.drawable.key_l_001, R.drawable.key_l_002, 0),
		KEY_M(R.drawable.key_m_001, R.drawable.key_m_002, 0),
		KEY_N(R.drawable.key_n_001, R.drawable.key_n_002, 0),
		KEY_O(R.drawable.key_o_001, R.drawable.key_o_002, 0),
		KEY_P(R.drawable.key_p_001, R.drawable.key_p_002, 0),
		KEY_Q(R.drawable.key_q_001, R.drawable.key_q_002, 0),
		KEY_R(R.drawable.key_r_001, R.drawable.key_r_002, 0),
		KEY_S(R.drawable.key_s_001, R.drawable.key_s_002, 0),
		KEY_T(R.drawable.key_t_001, R.drawable.key_t_002, 0),
		KEY_U(R.drawable.key_u_001, R.drawable.key_u_002, 0),
		KEY_V(R.drawable.key_v_001, R.drawable.key_v_002, 0),
		KEY_W(R.drawable.key_w_001, R.drawable.key_w_002, 0),
		KEY_X(R.drawable.key_x_001, R.drawable.key_x_002, 0),
		KEY_Y(R.drawable.key_y_001, R.drawable.key_y_002, 0),
		KEY_Z(R.drawable.key_z_001, R.drawable.key_z_002, 0),
		KEY_CHINESE(R.drawable.key_chinese_001, R.drawable.key_chinese_002, 0),
		KEY_CAPSLOCK(R.drawable.key_capslock_001, R.drawable.key_capslock_002, 0),
		KEY_BACKSPACE(R.drawable.key_backspace_001, R.drawable.key_backspace_002, 0),
		KEY_BIG_BACKSPACE(R.drawable.key_big_backspace_001, R.drawable.key_big_backspace_002, 0),
		KEY_ENTER(R.drawable.key_enter_001, R.drawable.key_enter_002, 0),
		KEY_UP(R.drawable.key_up_001, R.drawable.key_up_002, 0),
		KEY_DOWN(R.drawable.key_down_001, R.drawable.key_down_002, 0),
		KEY_LEFT(R.drawable.key_left_001, R.drawable.key_left_002, 0),
		KEY_RIGHT(R.drawable.key_right_001, R.drawable.key_right_002, 0),
		KEY_SW_ABC(R.drawable.key_abcmode_001, R.drawable.key_abcmode_002, 0),
		KEY_SW_NUMBER(R.drawable.key_123mode_001, R.drawable.key_123mode_002, 0),
		KEY_SW_SYMBOL(R.drawable.key_symbolicmode_001, R.drawable.key_symbolicmode_002, 0),
		KEY_0(R.drawable.key_0_001, R.drawable.key_0_002, 0),
		KEY_1(R.drawable.key_1_001, R.drawable.key_1_002, 0),
		KEY_2(R.drawable.key_2_001, R.drawable.key_2_002, 0),
		KEY_3(R.drawable.key_3_001, R.drawable.key_3_002, 0),
		KEY_4(R.drawable.key_4_001, R.drawable.key_4_002, 0),
		KEY_5(R.drawable.key_5_001, R.drawable.key_5_002, 0),
		KEY_6(R.drawable.key_6_001, R.drawable.key_6_002, 0),
		KEY_7(R.drawable.key_7_001, R.drawable.key_7_002, 0),
		KEY_8(R.drawable.key_8_001, R.drawable.key_8_002, 0),
		KEY_9(R.drawable.key_9_001, R.drawable.key_9_002, 0),
		KEY_AND(R.drawable.key_and_001, R.drawable.key_and_002, 0),
		KEY_AT(R.drawable.key_at_001, R.drawable.key_at_002, 0),
		KEY_OPENPARENTHESIS(R.drawable.key_openparenthesis_001, R.drawable.key_openparenthesis_002, 0),
		KEY_CLOSEPARENTHESIS(R.drawable.key_closeparenthesis_001, R.drawable.key_closeparenthesis_002, 0),
		KEY_COLON(R.drawable.key_colon_001, R.drawable.key_colon_002, 0),
		KEY_DASH(R.drawable.key_dash_001, R.drawable.key_dash_002, 0),
		KEY_EXCLAMATIONPOINT(R.drawable.key_exclamationpoint_001, R.drawable.key_exclamationpoint_002, 0),
		KEY_SEMICOLON(R.drawable.key_semicolon_001, R.drawable.key_semicolon_002, 0),
		KEY_DOLLAR(R.drawable.key_dollar_001, R.drawable.key_dollar_002, 0),
		KEY_QUESTIONMARK(R.drawable.key_questionmark_001, R.drawable.key_questionmark_002, 0),
		KEY_SLASH(R.drawable.key_slash_001, R.drawable.key_slash_002, 0),
		KEY_DOT(R.drawable.key_dot_001, R.drawable.key_dot_002, 0),
		KEY_DOUBLEQUOTE(R.drawable.key_quote_001, R.drawable.key_quote_002, 0),
		KEY_SINGLEQUOTE(R.drawable.key_singlequote_001, R.drawable.key_singlequote_002, 0),
		KEY_COMMA(R.drawable.key_comma_001, R.drawable.key_comma_002, 0),
		KEY_POUNDSIGN(R.drawable.key_poundsign_001, R.drawable.key_poundsign_002, 0),
		KEY_ASTERISK(R.drawable.key_asterisk_001, R.drawable.key_asterisk_002, 0),
		KEY_BACKSLASH(R.drawable.key_backslash_001, R.drawable.key_backslash_002, 0),
		KEY_BIGSPACE(R.drawable.key_bigspace_001, R.drawable.key_bigspace_002, 0),
		KEY_SMALLSPACE(R.drawable.key_short_space_001, R.drawable.key_short_space_002, 0),
		KEY_CARET(R.drawable.key_caret_001, R.drawable.key_caret_002, 0),
		KEY_PLUS(R.drawable.key_plus_001, R.drawable.key_plus_002, 0),
		KEY_CLOSEBRACE(R.drawable.key_closebrace_001, R.drawable.key_closebrace_002, 0),
		KEY_CLOSEBRACKET(R.drawable.key_closebracket_001, R.drawable.key_closebracket_002, 0),
		KEY_EQUAL(R.drawable.key_equals_001, R.drawable.key_equals_002, 0),
		KEY_GREATERTHAN(R.drawable.key_greaterthan_001, R.drawable.key_greaterthan_002, 0),
		KEY_LESSTHAN(R.drawable.key_lessthan_001, R.drawable.key_lessthan_002, 0),
		KEY_OPENBRACE(R.drawable.key_openbrace_001, R.drawable.key_openbrace_002, 0),
		KEY_OPENBRACKET(R.drawable.key_openbracket_001, R.drawable.key_openbracket_002, 0),
		KEY_PERCENT(R.drawable.key_percent_001, R.drawable.key_percent_002, 0),
		KEY_TILDE(R.drawable.key_tilde_001, R.drawable.key_tilde_002, 0),
		KEY_UNDERSCORE(R.drawable.key_underscore_001, R.drawable.key_underscore_002, 0),
		KEY_VERTICALBAR(R.drawable.key_verticalbar_001, R.drawable.key_verticalbar_002, 0),
		KEY_SAD(R.drawable.key_sad_01, R.drawable.key_sad_02, 0),
		KEY_CRY(R.drawable.key_cry_01, R.drawable.key_cry_02, 0),
		KEY_SMILE(R.drawable.key_smile_01, R.drawable.key_smile_02, 0),
		KEY_BIGDOT(R.drawable.key_bigdot_001, R.drawable.key_bigdot_002, 0),
		
		KEY_F1(R.drawable.kb_f1_001, R.drawable.kb_f1_002, 0),
		KEY_F2(R.drawable.kb_f2_001, R.drawable.kb_f2_002, 0),
		KEY_F3(R.drawable.kb_f3_001, R.drawable.kb_f3_002, 0),
		KEY_F4(R.drawable.kb_f4_001, R.drawable.kb_f4_002, 0),
		KEY_F5(R.drawable.kb_f5_001, R.drawable.kb_f5_002, 0),
		KEY_F6(R.drawable.kb_f6_001, R.drawable.kb_f6_002, 0),
		KEY_F7(R.drawable.kb_f7_001, R.drawable.kb_f7_002, 0),
		KEY_F8(R.drawable.kb_f8_001, R.drawable.kb_f8_002, 0),
		KEY_F9(R.drawable.kb_f9_001, R.drawable.kb_f9_002, 0),
		KEY_F10(R.drawable.kb_f10_001, R.drawable.kb_f10_002, 0),
		KEY_F11(R.drawable.kb_f11_001, R.drawable.kb_f11_002, 0),
		KEY_F12(R.drawable.kb_f12_001, R.drawable.kb_f12_002, 0),
		
		REMOTE_COPY(R.drawable.remote_copy_01, R.drawable.remote_copy_02, 0),
		REMOTE_PASTE(R.drawable.remote_paste_01, R.drawable.remote_paste_02, 0),
		REMOTE_MAIL(R.drawable.remote_mail_01, R.drawable.remote_mail_02, 0),
		REMOTE_MENU(R.drawable.remote_menu_01, R.drawable.remote_menu_02, 0),
		REMOTE_ZOOMIN(R.drawable.remote_zoomin_01, R.drawable.remote_zoomin_02, 0),
		REMOTE_ZOOMOUT(R.drawable.remote_zoomout_01, R.drawable.remote_zoomout_02, 0),
		REMOTE_OK(R.drawable.remote_ok_01, R.drawable.remote_ok_02, 0),
		REMOTE_UP(R.drawable.remote_up_01, R.drawable.remote_up_02, 0),
		REMOTE_DOWN(R.drawable.remote_down_01, R.drawable.remote_down_02, 0),
		REMOTE_LEFT(R.drawable.remote_left_01, R.drawable.remote_left_02, 0),
		REMOTE_RIGHT(R.drawable.remote_right_01, R.drawable.remote_right_02, 0),
		REMOTE_VOLUP(R.drawable.remote_volup_01, R.drawable.remote_volup_02, 0),
		REMOTE_VOLDOWN(R.drawable.remote_voldown_01, R.drawable.remote_voldown_02, 0),
		REMOTE_PAGEUP(R.drawable.remote_pageup_01, R.drawable.remote_pageup_02, 0),
		REMOTE_PAGEDOWN(R.drawable.remote_pagedown_01, R.drawable.remote_pagedown_02, 0),
		REMOTE_MUTE(R.drawable.remote_mute_01, R.drawable.remote_mute_02, 0),
		REMOTE_BACKWARD(R.drawable.remote_backward_01, R.drawable.remote_backward_02, 0),
		REMOTE_FORWARD(R.drawable.remote_forward_01, R.drawable.remote_forward_02, 0),
		REMOTE_PLAY(R.drawable.remote_play_01, R.drawable.remote_play_02, 0),
		REMOTE_AIRMOUSE(R.drawable.remote_airmouse_01, R.drawable.remote_airmouse_02, 0),
		REMOTE_BACK(R.drawable.remote_back_01, R.drawable.remote_back_02, 0),
		REMOTE_HOME(R.drawable.remote_home_01, R.drawable.remote_home_02, 0),
		REMOTE_INFO(R.drawable.remote_info_01, R.drawable.remote_info_02, 0),
		REMOTE_BT(R.drawable.remote_bt_02, R.drawable.remote_bt_01, 0),
		
		KEY_SPELL_1(R.drawable.key_spell_1_001, R.drawable.key_spell_1_002, 0),
		KEY_SPELL_2(R.drawable.key_spell_2_001, R.drawable.key_spell_2_002, 0),
		KEY_SPELL_3(R.drawable.key_spell_3_001, R.drawable.key_spell_3_002, 0),
		KEY_SPELL_4(R.drawable.key_spell_4_001, R.drawable.key_spell_4_002, 0),
		KEY_SPELL_5(R.drawable.key_spell_5_001, R.drawable.key_spell_5_002, 0),
		KEY_SPELL_6(R.drawable.key_spell_6_001, R.drawable.key_spell_6_002, 0),
		KEY_SPELL_7(R.drawable.key_spell_7_001, R.drawable.key_spell_7_002, 0),
		KEY_SPELL_8(R.drawable.key_spell_8_001, R.drawable.key_spell_8_002, 0),
		KEY_SPELL_9(R.drawable.key_spell_9_001, R.drawable.key_spell_9_002, 0),
		KEY_SPELL_0(R.drawable.key_spell_0_001, R.drawable.key_spell_0_002, 0),
		KEY_SPELL_UH(R.drawable.key_spell_uh_001, R.drawable.key_spell_uh_002, 0),
		KEY_SPELL_Q(R.drawable.key_spell_q_001, R.drawable.key_spell_q_002, 0),
		KEY_SPELL_W(R.drawable.key_spell_w_001, R.drawable.key_spell_w_002, 0),
		KEY_SPELL_E(R.drawable.key_spell_e_001, R.drawable.key_spell_e_002, 0),
		KEY_SPELL_R(R.drawable.key_spell_r_001, R.drawable.key_spell_r_002, 0),
		KEY_SPELL_T(R.drawable.key_spell_t_001, R.drawable.key_spell_t_002, 0),
		KEY_SPELL_Y(R.drawable.key_spell_y_001, R.drawable.key_spell_y_002, 0),
		KEY_SPELL_U(R.drawable.key_spell_u_001, R.drawable.key_spell_u_002, 0),
		KEY_SPELL_I(R.drawable.key_spell_i_001, R.drawable.key_spell_i_002, 0),
		KEY_SPELL_O(R.drawable.key_spell_o_001, R.drawable.key_spell_o_002, 0),
		KEY_SPELL_P(R.drawable.key_spell_p_001, R.drawable.key_spell_p_002, 0),
		KEY_SPELL_A(R.drawable.key_spell_a_001, R.drawable.key_spell_a_002, 0),
		KEY_SPELL_S(R.drawable.key_spell_s_001, R.drawable.key_spell_s_002, 0),
		KEY_SPELL_D(R.drawable.key_spell_d_001, R.drawable.key_spell_d_002, 0),
		KEY_SPELL_F(R.drawable.key_spell_f_001, R.drawable.key_spell_f_002, 0),
		KEY_SPELL_G(R.drawable.key_spell_g_001, R.drawable.key_spell_g_002, 0),
		KEY_SPELL_H(R.drawable.key_spell_h_001, R.drawable.key_spell_h_002, 0),
		KEY_SPELL_J(R.drawable.key_spell_j_001, R.drawable.key_spell_j_002, 0),
		KEY_SPELL_K(R.drawable.key_spell_k_001, R.drawable.key_spell_k_002, 0),
		KEY_SPELL_L(R.drawable.key_spell_l_001, R.drawable.key_spell_l_002, 0),
		KEY_SPELL_UN(R.drawable.key_spell_un_001, R.drawable.key_spell_un_002, 0),
		KEY_SPELL_Z(R.drawable.key_spell_z_001, R.drawable.key_spell_z_002, 0),
		KEY_SPELL_X(R.drawable.key_spell_x_001, R.drawable.key_spell_x_002, 0),
		KEY_SPELL_C(R.drawable.key_spell_c_001, R.drawable.key_spell_c_002, 0),
		KEY_SPELL_V(R.drawable.key_spell_v_001, R.drawable.key_spell_v_002, 0),
		KEY_SPELL_B(R.drawable.key_spell_b_001, R.drawable.key_spell_b_002, 0),
		KEY_SPELL_N(R.drawable.key_spell_n_001, R.drawable.key_spell_n_002, 0),
		KEY_SPELL_M(R.drawable.key_spell_m_001, R.drawable.key_spell_m_002, 0),
		KEY_SPELL_IA(R.drawable.key_spell_ia_001, R.drawable.key_spell_ia_002, 0),
		KEY_SPELL_OU(R.drawable.key_spell_ou_001, R.drawable.key_spell_ou_002, 0),
		KEY_SPELL_OUN(R.drawable.key_spell_oun_001, R.drawable.key_spell_oun_002, 0),
		
		KEY_ENGLISH(R.drawable.key_english_001, R.drawable.key_english_002, 0);
		
		/**
		 * Resource ids per state. Values of 0 or below are never passed to getDrawable.
		 */
		public final int normal;
		public final int pressed;
		public final int disabled;
		
		/**
		 * The shorter constructors default the missing states to IMG_AUTO_GEN. Every
		 * listed constant passes 0 for disabled, so none gets a disabled image and that state
		 * falls back to the normal one.
		 */
		private EImage(int n) {
			this(n, IMG_AUTO_GEN, IMG_AUTO_GEN);
		}
		
		/**
		 * Only the disabled look is marked for generation from the normal image.
		 */
		private EImage(int n, int p) {
			this(n, p, IMG_AUTO_GEN);
		}
		
		private EImage(int n, int p, int d) {
			normal = n;
			pressed = p;
			disabled = d;
		}
	}
	
	/**
	 * Leaves name as the empty string.
	 */
	public KeyImage(int layoutId, EImage keyImg) {
		id = layoutId;
		image = keyImg;
	}
	
	public KeyImage(int layoutId, String keyName, EImage keyImg) {
		id = layoutId;
		// A null name keeps the empty default, so name stays non-null on this path.
		if (null != keyName) {
			name = keyName;
		}
		image = keyImg;
	}
	
	/**
	 * Leaves id at -1 and stores keyName as given, null included.
	 */
	public KeyImage(String keyName, EImage keyImg) {
		name = keyName;
		image = keyImg;
	}
	
	/**
	 * Reloads all three drawables on each call and replaces whatever the fields held, so
	 * releaseDrawable only reaches the set from the latest call. Returns a new StateListDrawable
	 * every time.
	 */
	public StateListDrawable getStateList(Context context) {
		drawNormal = (image.normal <= 0) ? null : context.getResources().getDrawable(image.normal);
		drawPressed = (image.pressed <= 0) ? null : context.getResources().getDrawable(image.pressed);
		drawDisabled = (image.disabled <= 0) ? null : context.getResources().getDrawable(image.disabled);

		//
		// Automatically generate the 'pressed' and 'disabled' stateList drawables
		//
		if (null != drawNormal) {
			// The normal resource must decode to a BitmapDrawable, or this cast throws
			// ClassCastException. When there is no normal image, generation is skipped entirely.
			Bitmap bmpNormal = ((BitmapDrawable)drawNormal).getBitmap();
			if (KeyImage.IMG_AUTO_GEN == image.pressed) {
				// The new bitmap takes the normal drawable's intrinsic width and height, so the
				// pressed image lines up with the normal one.
				Bitmap bmpPressed = Bitmap.createBitmap(drawNormal.getIntrinsicWidth(), drawNormal.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmpPressed);
				Paint paint = new Paint();
				// The bitmap is filled opaque black, then the normal image is drawn at alpha 127
				// of 255 (about half), which darkens it. For example, an opaque white pixel
				// becomes about 0x7F7F7F, and fully transparent areas turn solid black.
				paint.setAlpha(127);
				canvas.drawColor(0xFF000000);
				canvas.drawBitmap(bmpNormal, 0, 0, paint);
				// Passing the context's Resources gives the generated bitmap the display's
				// density, like the loaded resources.
				drawPressed = new BitmapDrawable(context.getResources(), bmpPressed);
			}
			
			if (KeyImage.IMG_AUTO_GEN == image.disabled) {
				Bitmap bmpDisable = Bitmap.createBitmap(drawNormal.getIntrinsicWidth(), drawNormal.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmpDisable);
				Paint paint = new Paint();
				// Same scheme for the disabled look: a 0x555555 grey base with the normal image at
				// alpha 51 (exactly 20%). An opaque white pixel becomes 255*0.2 + 85*0.8 = 119,
				// about 0x777777.
				paint.setAlpha(51);
				canvas.drawColor(0xFF555555);
				canvas.drawBitmap(bmpNormal, 0, 0, paint);
				drawDisabled = new BitmapDrawable(context.getResources(), bmpDisable);
			}
		}
		
		// StateListDrawable uses the first entry whose state set matches the view, so this order
		// sets priority: pressed, then checked, then enabled. The empty set comes last; it matches
		// anything, so it serves a view that is not enabled.
		StateListDrawable sd = new StateListDrawable();
		// Pressed and checked share the pressed image and fall back to the normal one when there
		// is none.
		sd.addState(new int[] {android.R.attr.state_pressed}, (null == drawPressed) ? drawNormal : drawPressed);
		sd.addState(new int[] {android.R.attr.state_checked}, (null == drawPressed) ? drawNormal : drawPressed);
		// Enabled but neither pressed nor checked shows the normal image.
		sd.addState(new int[] {android.R.attr.state_enabled}, drawNormal);
		// With a disabled id of 0, this resolves to drawNormal.
		sd.addState(new int[] {}, (null == drawDisabled) ? drawNormal : drawDisabled);

		return sd;
	}
	
	/**
	 * Clears each drawable's callback so it no longer refers to the view it was set on, then drops
	 * the field. Fields already null are skipped, so a second call does nothing.
	 */
	public void releaseDrawable() {
		if (null != drawNormal) {
			drawNormal.setCallback(null);
			drawNormal = null;
		}
		if (null != drawPressed) {
			drawPressed.setCallback(null);
			drawPressed = null;
		}
		if (null != drawDisabled) {
			drawDisabled.setCallback(null);
			drawDisabled = null;
		}
	}
}
