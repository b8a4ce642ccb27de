/*
 * Binder interface through which a client hands its BeaconCallback to the beacon service and later
 * withdraws it. The proxy writes the interface token and the callback's binder, then sends a
 * one-way transaction. The stub reads the binder back and turns it into a BeaconCallback with
 * BeaconCallbackStub.asInterface. It then calls the abstract registerCallback or
 * unregisterCallback that the service implements. Because the calls are one-way, the client gets
 * no confirmation that registration happened.
 */
package jp.gartador.rakuen.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BeaconServiceInterface extends IInterface {

	abstract public static class BeaconServiceStub extends Binder implements BeaconServiceInterface {

		private static final String DESCRIPTOR = "jp.gartador.rakuen.beacon.service.iBeaconServiceInterface";

		/**
		 * Codes 0 and 1 past FIRST_CALL_TRANSACTION; the proxy and onTransact must agree on both.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public BeaconServiceStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder yields null, a binder in the same process yields the local stub, and any
		 * other binder is wrapped in a marshalling proxy.
		 */
		public static BeaconServiceInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)) && (iin instanceof BeaconServiceInterface)) {
				return ((BeaconServiceInterface) iin);
			}
			return new BeaconServiceProxy(obj);
		}

		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerCallback: {
				BeaconCallback callback;
				// readStrongBinder returns the client's callback binder, and asInterface turns it
				// into a callback proxy or the local object, or null if the binder is null.
				// Unregistering depends on this conversion resolving to the same underlying
				// binder.
				callback = BeaconCallback.BeaconCallbackStub.asInterface(data.readStrongBinder());
				this.registerCallback(callback);
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				BeaconCallback callback;
				callback = BeaconCallback.BeaconCallbackStub.asInterface(data.readStrongBinder());
				this.unregisterCallback(callback);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}


		private static class BeaconServiceProxy implements BeaconServiceInterface {

			private IBinder remote;

			BeaconServiceProxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}


			@Override public void registerCallback(BeaconCallback mCallback) throws RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Writes the callback's binder so the receiving side can rebuild it with
					// asInterface.
					data.writeStrongInterface(mCallback);
					// One-way send: the call returns before the service has registered the
					// callback.
					remote.transact(TRANSACTION_registerCallback, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override public void unregisterCallback(BeaconCallback mCallback) throws RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongInterface(mCallback);
					remote.transact(TRANSACTION_unregisterCallback, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

		}

	}

	public void registerCallback(BeaconCallback mCallback) throws RemoteException;

	public void unregisterCallback(BeaconCallback mCallback) throws RemoteException;


}
