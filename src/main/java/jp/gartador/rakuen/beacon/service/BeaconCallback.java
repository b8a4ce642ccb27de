/*
 * Carries beacon-detection events across processes as one-way Binder calls. A caller gets a
 * BeaconCallback from asInterface and calls onBeaconDetected. The proxy writes the interface
 * token, three strings and two ints into a Parcel and sends it. On the receiving side, onTransact
 * checks the token, reads the values back in the same order and calls the abstract
 * onBeaconDetected that the implementer supplies. The writes in the proxy and the reads in the
 * stub must stay in the same order and use the same types.
 */
package jp.gartador.rakuen.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BeaconCallback extends IInterface {
	abstract public static class BeaconCallbackStub extends Binder implements BeaconCallback {

		private static final String DESCRIPTOR = "jp.gartador.rakuen.beacon.service.iBeaconServiceCallback";

		/**
		 * Transaction code that the proxy sends and onTransact switches on; both sides must use
		 * the same value.
		 */
		static final int TRANSACTION_onBeaconDetected = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public BeaconCallbackStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. If the binder belongs to this process and
		 * queryLocalInterface matches DESCRIPTOR, it returns the local object. Otherwise it wraps
		 * the binder in a proxy that marshals each call.
		 */
		public static BeaconCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)) && (iin instanceof BeaconCallback)) {
				return ((BeaconCallback) iin);
			}
			return new BeaconCallbackProxy(obj);
		}

		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Only user call codes carry the token written by writeInterfaceToken, so system codes
			// such as INTERFACE_TRANSACTION skip the check.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onBeaconDetected: {
				// Java evaluates arguments left to right, so the reads run in the write order:
				// uuid, major, minor, rssi, tx.
				this.onBeaconDetected(data.readString(), data.readString(), data.readString(), data.readInt(), data.readInt());
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}


		private static class BeaconCallbackProxy implements BeaconCallback {

			private IBinder remote;

			BeaconCallbackProxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}


			@Override public void onBeaconDetected(String uuid, String major, String minor, int rssi, int tx) throws RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(uuid);
					data.writeString(major);
					data.writeString(minor);
					data.writeInt(rssi);
					data.writeInt(tx);
					// FLAG_ONEWAY with a null reply returns at once without waiting for the
					// receiver to run onBeaconDetected.
					remote.transact(TRANSACTION_onBeaconDetected, data, null, FLAG_ONEWAY);
				} finally {
					// Recycling in finally returns the Parcel to the pool even when transact
					// throws.
					data.recycle();
				}
			}

		}

	}

	public void onBeaconDetected(String uuid, String major, String minor, int rssi, int tx) throws RemoteException;


}
