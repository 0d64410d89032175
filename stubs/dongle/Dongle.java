/*
 * Stand-in for the Bluetooth LE dongle, a device that cannot run here. It plays the dongle's side
 * over Robolectric's Bluetooth shadows: it advertises under its name to LE scans, answers a GATT
 * connect with the F000, A000, B000 and OAD services, answers GET_INFO with its firmware version,
 * takes part in the A000/B000 challenge, notifies its OAD image header when asked, and records the
 * key and mouse reports, the OAD image header and the blocks it acknowledges. Test code only.
 */
package dongle;

import static com.ZenlaVan.BLE.iReemo2.BLEDongleManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class Dongle {
	static final byte CMD_GET_INFO = 2, AUTH_FIRST = 0x10, AUTH_SECOND = 0x11, AUTH_CHALLENGE = 0x20, AUTH_OK = 0x21, AUTH_FAILED = 0x22;
	static final byte KEY_F000 = 0x50, KEY_A000 = (byte) 0xab, KEY_B000 = (byte) 0xb3;

	public final String address;
	public final String name;
	public final BluetoothDevice device;
	/** Firmware version, as GET_INFO gives it. */
	public int fwMajor = 1, fwMinor = 4;
	/** The OAD image the dongle runs: slot 'A' or 'B', its version and its length in 4-byte words. */
	public char imageSlot = 'A';
	public int imageVersion = 2, imageWords = 0x1000;
	public final byte[] imageUid = { 'A', 'A', 'A', 'A' };
	/** False: a dongle that never answers a connect. */
	public boolean answers = true;
	/** True: its answer to the app's challenge is wrong. */
	public boolean wrongAnswer = false;
	/** False: a dongle without the OAD service, or without the CC characteristics. */
	public boolean hasOAD = true, hasCC = true;
	/** The index of an OAD block whose first write is lost on the air: no ack, nothing kept. */
	public volatile int lostBlock = -1;

	public int connects = 0;
	public boolean verified = false;
	public final List<byte[]> authMessages = Collections.synchronizedList(new ArrayList<byte[]>());
	public final List<byte[]> keyReports = Collections.synchronizedList(new ArrayList<byte[]>());
	public final List<byte[]> mouseReports = Collections.synchronizedList(new ArrayList<byte[]>());
	public volatile byte[] oadHeader = null;
	public final List<byte[]> oadBlocks = Collections.synchronizedList(new ArrayList<byte[]>());

	final Random random = new SecureRandom();
	final Handler main = new Handler(Looper.getMainLooper());
	boolean notifyImage = false;
	byte dataB1, opB;

	/** Powers the dongle on: it can now be found by its address and connected. */
	public Dongle(String address, String name) {
		this.address = address;
		this.name = name;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onConnect);
	}

	/** One advertisement, heard by every LE scan that runs. */
	public void advertise(int rssi) {
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			cb.onLeScan(device, rssi, new byte[0]);
		}
	}

	/** Switches the dongle off: its link drops and connects go unanswered. */
	public void powerOff() {
		answers = false;
		for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
			if (!shadowOf(gatt).isClosed()) {
				shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
			}
		}
	}

	/** The challenge operation: shift left, xor, and, shift right, xnor, or; shifts take 3 bits. */
	static byte answer(byte data1, int op, int data2) {
		int a = data1 & 0xFF, b = data2 & 0xFF;
		switch (op % 6) {
		case 0: return (byte) (a << (b & 7));
		case 1: return (byte) (a ^ b);
		case 2: return (byte) (a & b);
		case 3: return (byte) (a >>> (b & 7));
		case 4: return (byte) ~(a ^ b);
		default: return (byte) (a | b);
		}
	}

	void onConnect(BluetoothGatt gatt) {
		connects++;
		if (!answers) {
			return;
		}
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		for (UUID[] s : new UUID[][] {
				{ UUID_SERVICE, UUID_KBD_CHAR, UUID_MS_CHAR, UUID_CC_CHAR, UUID_CMD_CHAR },
				{ UUID_SERVICE_PENPOWER, UUID_KBD_CHAR_PENPOWER, UUID_MS_CHAR_PENPOWER, UUID_CC_CHAR_PENPOWER, UUID_CMD_CHAR_PENPOWER },
				{ UUID_SERVICE_ISHOWPIN, UUID_KBD_CHAR_ISHOWPIN, UUID_MS_CHAR_ISHOWPIN, UUID_CC_CHAR_ISHOWPIN, UUID_CMD_CHAR_ISHOWPIN },
				{ UUID_OAD_SERVICE, UUID_OAD_DATA, UUID_OAD_CONF } }) {
			if (!hasOAD && UUID_OAD_SERVICE.equals(s[0])) {
				continue;
			}
			BluetoothGattService service = new BluetoothGattService(s[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
			for (int i = 1; i < s.length; i++) {
				if (!hasCC && 3 == i) {
					continue;
				}
				BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(s[i],
						BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
								| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
						BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
				if (UUID_OAD_DATA.equals(s[i])) {
					ch.addDescriptor(new BluetoothGattDescriptor(UUID_NOTIFY_DES, BluetoothGattDescriptor.PERMISSION_WRITE));
					shadow.allowCharacteristicNotification(ch);
				}
				service.addCharacteristic(ch);
			}
			shadow.addDiscoverableService(service);
		}
		final BluetoothGattCallback proxy = new Link(shadow.getGattCallback());
		shadow.setGattCallback(proxy);
		// The link comes up a moment later, as on a phone.
		main.post(() -> {
			if (!shadowOf(gatt).isClosed()) {
				proxy.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
			}
		});
	}

	/** Sits between the phone's GATT and the app: what the app writes reaches the dongle first. */
	class Link extends BluetoothGattCallback {
		final BluetoothGattCallback app;

		Link(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// The host answers discoverServices inside the call; a phone answers later.
			main.post(() -> app.onServicesDiscovered(gatt, status));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			app.onCharacteristicRead(gatt, ch, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
			app.onCharacteristicChanged(gatt, ch);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			synchronized (Dongle.this) {
				notifyImage = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue());
			}
			app.onDescriptorWrite(gatt, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			if (UUID_OAD_CONF.equals(ch.getUuid()) && lostBlock == (ch.getValue()[0] & 0xFF)) {
				lostBlock = -1;
				return;
			}
			boolean identify = receive(ch);
			app.onCharacteristicWrite(gatt, ch, status);
			if (identify) {
				app.onCharacteristicChanged(gatt, ch);
			}
		}
	}

	/** Takes one write; true when it asks for the image header to be notified. */
	synchronized boolean receive(BluetoothGattCharacteristic ch) {
		UUID id = ch.getUuid();
		byte[] v = ch.getValue().clone();
		if (id.equals(UUID_KBD_CHAR) || id.equals(UUID_KBD_CHAR_PENPOWER) || id.equals(UUID_KBD_CHAR_ISHOWPIN)) {
			keyReports.add(v);
		} else if (id.equals(UUID_MS_CHAR) || id.equals(UUID_MS_CHAR_PENPOWER) || id.equals(UUID_MS_CHAR_ISHOWPIN)) {
			mouseReports.add(v);
		} else if (id.equals(UUID_CMD_CHAR) || id.equals(UUID_CMD_CHAR_PENPOWER) || id.equals(UUID_CMD_CHAR_ISHOWPIN)) {
			// The reply is what the app reads back from the command characteristic.
			ch.setValue(command(ch.getService().getUuid(), v));
		} else if (id.equals(UUID_OAD_DATA)) {
			if (8 <= v.length) {
				oadHeader = v;
			} else if (notifyImage) {
				int ver = (imageVersion << 1) | ('B' == imageSlot ? 1 : 0);
				ch.setValue(new byte[] { (byte) ver, (byte) (ver >> 8), (byte) imageWords, (byte) (imageWords >> 8),
						imageUid[0], imageUid[1], imageUid[2], imageUid[3] });
				return true;
			}
		} else if (id.equals(UUID_OAD_CONF)) {
			oadBlocks.add(v);
		}
		return false;
	}

	byte[] command(UUID service, byte[] v) {
		if (CMD_GET_INFO == v[0] && 1 == v.length) {
			return new byte[] { CMD_GET_INFO, (byte) fwMajor, (byte) fwMinor };
		}
		byte key = UUID_SERVICE_PENPOWER.equals(service) ? KEY_A000 : UUID_SERVICE_ISHOWPIN.equals(service) ? KEY_B000 : KEY_F000;
		byte[] d = v.clone();
		for (int i = 1; i < d.length; i++) {
			d[i] ^= key;
		}
		authMessages.add(d);
		if (AUTH_FIRST == d[0]) {
			// Answer the app's challenge (data1, op) with a data2 of its own, and challenge back.
			byte[] r = new byte[5];
			random.nextBytes(r);
			r[0] = AUTH_CHALLENGE;
			dataB1 = r[1];
			opB = r[2];
			r[4] = answer(d[1], d[2] & 0xFF, r[3]);
			if (wrongAnswer) {
				r[4] ^= 0x5A;
			}
			return r;
		}
		if (AUTH_SECOND == d[0]) {
			verified = d[2] == answer(dataB1, opB & 0xFF, d[1]);
			return new byte[] { verified ? AUTH_OK : AUTH_FAILED };
		}
		return new byte[] { 0 };
	}
}
