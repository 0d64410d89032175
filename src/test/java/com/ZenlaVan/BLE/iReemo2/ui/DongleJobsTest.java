/*
 * Runs UIMain, UIBLEList and UIFWUpgrade against a simulated Dongle, mixing Robolectric's looper
 * clock with real-time waits because reconnects, retries and upgrade writes happen on background
 * threads. Setup gives a phone with BLE, Bluetooth on and a rotation sensor, plus a dongle using
 * the first name in Config.thlBLENames. saveAddress stores the auto-connect address through
 * preferences and Config. Link state is read back from the resource each link button's background
 * was built from.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ZenlaVan.BLE.iReemo2.THLConfig;
import com.ZenlaVan.BLE.iReemo2_TVBOX.R;

import dongle.Dongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;

/** The jobs that go through the dongle: auto-connect, device list, upgrade prompt and upgrade. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DongleJobsTest {
	static final String ADDR = "00:11:22:33:44:55", OTHER = "00:11:22:33:44:66";
	THLApp app;
	Dongle dongle;

	@Before
	public void phoneAndDongle() {
		app = Host.start(true, true, true);
		dongle = new Dongle(ADDR, THLApp.Config.thlBLENames[0]);
	}

	@After
	public void disconnect() throws InterruptedException {
		Host.stopDongle();
	}

	void saveAddress(String addr) {
		// commit writes at once, and loadSettings makes Config see the address before UIMain
		// starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(THLConfig.TAG_DONGLE_ADDR, addr).commit();
		THLApp.Config.loadSettings();
	}

	int background(View v) {
		// Compares backgrounds by the drawable resource they were built from.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	void assertLinks(UIMain main, int touchpadLink, int remoteLink) {
		assertEquals(touchpadLink, background(main.mBtnBLELink));
		assertEquals(remoteLink, background(main.mBtnRemoteBLELink));
	}

	@Test
	public void autoConnectToTheSavedAddress() {
		saveAddress(ADDR);
		UIMain main = Host.launch(null);
		assertTrue(THLApp.getDongleManager().isBLEDongleConnected());
		assertTrue(ShadowToast.showedToast("Connected(" + ADDR + ")"));
		// The blue touchpad link and remote_bt_02 are the connected look; compare the red link and
		// remote_bt_01 shown after giving up.
		assertLinks(main, R.drawable.bg_btn_bt_link_blue, R.drawable.remote_bt_02);
	}

	@Test
	public void theAddressInTheIntentWinsOverTheSavedOne() {
		Dongle other = new Dongle(OTHER, THLApp.Config.thlBLENames[0]);
		saveAddress(ADDR);
		Host.launch(new Intent().putExtra("IREEMO2_MAC_ADDR", OTHER));
		// No connect ever reached the dongle at the saved address.
		assertEquals(0, dongle.connects);
		assertTrue(other.connects > 0);
		assertEquals(OTHER, THLApp.getDongleManager().getBLEDongleAddress());
		assertTrue(ShadowToast.showedToast("Connected(" + OTHER + ")"));
	}

	@Test
	public void aDongleThatNeverAnswersIsRetriedThenGivenUp() throws Exception {
		dongle.answers = false;
		saveAddress(ADDR);
		UIMain main = Host.launch(null);
		int first = dongle.connects;
		// Retries run on their own thread with sleeps, so this waits in real time, up to 5 s,
		// while the looper keeps running.
		assertTrue(Host.waitUntil(() -> ShadowToast.showedToast("auto-connect stopped."), 5000));
		assertTrue(dongle.connects > first);
		assertLinks(main, R.drawable.bg_btn_bt_link_red, R.drawable.remote_bt_01);
	}

	@Test
	public void deviceListScansTapsAndConnects() {
		// This dongle never advertises, so it never appears; the nameless one advertises but is
		// left out of the list.
		new Dongle(OTHER, "Speaker");
		Dongle nameless = new Dongle("00:11:22:33:44:77", null);
		UIBLEList list = Robolectric.buildActivity(UIBLEList.class).setup().get();
		// Half a second of looper time lets the list begin scanning with its progress dialog up.
		Host.idle(500);
		assertTrue(list.mIsScaningBle);
		assertTrue(list.mPDSearch.isShowing());
		dongle.advertise(-60);
		nameless.advertise(-50);
		Host.idle(0);
		// The list holds a header row and then the named dongle, two rows in all.
		assertEquals(2, list.mListAdapter.getCount());
		assertEquals("New Devices", list.mListAdapter.getItemText(0));
		assertEquals(ADDR, ((ListItem) list.mListAdapter.getItem(1)).text2);

		// Cancel stops the search.
		list.mPDSearch.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(500);
		assertFalse(list.mIsScaningBle);
		// No LE scan callback remains registered with the adapter.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

		// The connect starts half a second after the tap, once the progress shows.
		list.mListView.performItemClick(null, 1, 0);
		assertTrue(list.mPDConnect.isShowing());
		Host.idle(500);
		assertTrue(THLApp.getDongleManager().isBLEDongleConnected());
		assertTrue(ShadowToast.showedToast("Connected (" + ADDR + ")"));
		assertTrue(list.isFinishing());
	}

	@Test
	public void deviceListTellsAFailedConnect() throws Exception {
		dongle.answers = false;
		UIBLEList list = Robolectric.buildActivity(UIBLEList.class).setup().get();
		Host.idle(500);
		dongle.advertise(-60);
		Host.idle(0);
		list.mListView.performItemClick(null, 1, 0);
		assertTrue(list.mPDConnect.isShowing());
		// The list takes no taps while the connect runs.
		assertFalse(list.mListView.isEnabled());
		// Cancel closes the progress and gives the list back; the connect goes on.
		list.mPDConnect.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(500);
		assertTrue(list.mListView.isEnabled());
		// The failure toast comes from the background connect, so this waits in real time.
		assertTrue(Host.waitUntil(() -> ShadowToast.showedToast("Failed (" + ADDR + ")"), 5000));
		// A failed connect leaves the list open.
		assertFalse(list.isFinishing());
	}

	@Test
	public void upgradePromptAndDontRemindMeAgain() throws Exception {
		saveAddress(ADDR);
		UIMain main = Host.launch(null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you want to upgrade?", shadowOf(prompt).getTitle().toString());
		// clickOnItem(0) chooses the dialog's first list item before the positive button; the
		// restart below shows that this choice stops the prompt.
		shadowOf(prompt).clickOnItem(0);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		assertEquals(UIFWUpgrade.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// After a restart UIMain reconnects and hears the dongle's old firmware again, without asking.
		Host.stopDongle();
		int connects = dongle.connects;
		Host.launch(null);
		assertTrue(dongle.connects > connects);
		assertEquals("1.4", app.Dongle_FW_ver);
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Kept so that a test can pause, stop and destroy the upgrade screen.
	 */
	ActivityController<UIFWUpgrade> upgradeScreen;

	UIFWUpgrade openUpgrade(UIMain main) {
		// The upgrade button sits in the header of UIMain's second page, mViews[1].
		main.mViews[1].findViewById(R.id.header_btn_fw_upgrate).performClick();
		// The screen is built from the intent UIMain just started.
		upgradeScreen = Robolectric.buildActivity(UIFWUpgrade.class, shadowOf(main).getNextStartedActivity()).setup();
		return upgradeScreen.get();
	}

	void confirmUpgrade(UIFWUpgrade up) {
		up.BTNstart.performClick();
		// Start opens a confirmation dialog, and its positive button begins the upload.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits for n blocks and for the resend that the next block's lost write posts. */
	void lostAfter(int n) throws Exception {
		assertTrue(Host.waitUntil(() -> dongle.oadBlocks.size() == n, 5000));
		// This is a real-time pause only; the looper is not run here, so anything posted to it
		// waits until the caller idles.
		Thread.sleep(100);
	}

	@Test
	public void firmwareUpgradeWritesTheOtherSlotsImage() throws Exception {
		saveAddress(ADDR);
		UIFWUpgrade up = openUpgrade(Host.launch(null));
		byte[] image = new byte[128];
		try (InputStream in = app.getAssets().open("B.bin")) {
			// 128 bytes of image make eight 16-byte blocks.
			assertEquals(128, in.read(image));
		}
		// The write of block 3 is lost: it is sent again after a second, and only it.
		dongle.lostBlock = 3;
		confirmUpgrade(up);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		lostAfter(3);
		Host.idle(1000);
		assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm, 5000));
		assertEquals("Upgrade done", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The header the dongle received starts with image bytes 4 to 11.
		assertArrayEquals(Arrays.copyOfRange(image, 4, 12), Arrays.copyOf(dongle.oadHeader, 8));
		assertEquals(8, dongle.oadBlocks.size());
		for (int i = 0; i < 8; i++) {
			byte[] block = dongle.oadBlocks.get(i);
			// Each block is a little-endian 16-bit index followed by 16 image bytes, in order, so
			// block 3 arrives once and in its place.
			assertEquals(i, block[0] | block[1] << 8);
			assertArrayEquals(Arrays.copyOfRange(image, 16 * i, 16 * i + 16), Arrays.copyOfRange(block, 2, 18));
		}

		// The screen closed while a block waits for its ack: nothing more is sent.
		dongle.oadBlocks.clear();
		dongle.lostBlock = 2;
		confirmUpgrade(up);
		lostAfter(2);
		// Both the looper and the real clock advance after the teardown, so neither a delayed
		// resend nor a background write can slip through before the count.
		upgradeScreen.pause().stop().destroy();
		Host.idle(1000);
		Thread.sleep(200);
		assertEquals(2, dongle.oadBlocks.size());
	}

	@Test
	public void upgradeRefusedWhenUpToDateOrWithoutDongle() throws Exception {
		// The dongle then reports 1.5, as new as the app's firmware.
		dongle.fwMinor = 5;
		saveAddress(ADDR);
		UIMain main = Host.launch(null);
		UIFWUpgrade up = openUpgrade(main);
		assertFalse(up.BTNstart.isEnabled());
		assertEquals("It is the last version", up.BTNstart.getText().toString());

		// A dongle with older firmware, then gone.
		Host.stopDongle();
		dongle.fwMinor = 4;
		main = Host.launch(null);
		// The dongle is powered off after connecting, so the screen still offers the upgrade but
		// the click finds no dongle.
		dongle.powerOff();
		up = openUpgrade(main);
		assertTrue(up.BTNstart.isEnabled());
		up.BTNstart.performClick();
		assertEquals("Dongle not be connected yet.", ShadowToast.getTextOfLatestToast());
	}
}
