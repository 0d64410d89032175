/*
 * A binder for ScanService with no calls of its own; the stub only identifies itself.
 */
package com.ZenlaVan.BLE;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The binder interface of ScanService, in the shape aidl gives; it has no calls.
 */
public interface IScanService extends IInterface {

	public static abstract class Stub extends Binder implements IScanService {
		private static final String DESCRIPTOR = "com.ZenlaVan.BLE.IScanService";

		public Stub() {
			// Registers this object under DESCRIPTOR, so a same-process queryLocalInterface with
			// that string returns this object directly.
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
