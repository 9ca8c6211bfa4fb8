/*
 * An empty Binder interface. Its Stub attaches itself under DESCRIPTOR for in-process lookups,
 * answers INTERFACE_TRANSACTION with that descriptor, and passes every other transaction code to
 * Binder.onTransact.
 */
package com.dalsavio.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ProtectingShield extends IInterface {
	public static abstract class Stub extends Binder implements
			ProtectingShield {
		private static final String DESCRIPTOR = "com.dalsavio.da.IProtectingShield";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			}
			return super.onTransact(code, data, reply, flags);
		}
	}
}
