/*
 * Binder plumbing for one cross-process service interface. a_2 is the receiving side: it checks
 * the interface token on each incoming call and unpacks the parcel into calls on b, g or e. a_3 is
 * the sending side: it packs arguments into a parcel and sends them through a remote IBinder. h
 * picks between the two, so same-process callers get the local object and others get a proxy.
 * Transaction codes and argument order must match on both sides.
 */
package androidx.room;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultiInstanceInvalidationService extends IInterface {

    int b(l multiInstanceInvalidationCallback, String packageName) throws RemoteException;

    void e(int clientId, String[] tables) throws RemoteException;

    void g(l multiInstanceInvalidationCallback, int clientId);

    abstract class a_2 extends Binder implements IMultiInstanceInvalidationService {
        private static final String DESCRIPTOR = "androidx.room.IMultiInstanceInvalidationService";


        public a_2() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in h returns it
            // for same-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMultiInstanceInvalidationService h(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface androidInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A local hit of the right type is called directly; otherwise the binder is wrapped in
            // an a_3 proxy.
            if (androidInterface == null || !(androidInterface instanceof IMultiInstanceInvalidationService)) {
                return new a_3(binder);
            }
            return (IMultiInstanceInvalidationService) androidInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only the user-defined transaction range must carry the token; enforceInterface
            // throws SecurityException when the token does not match DESCRIPTOR.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // Binder's interface-query transaction, answered with the descriptor.
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == 1) {
                // Arguments are read in the order the proxy writes them: callback binder first,
                // then the string.
                int _result = b(l.a_2.h(data.readStrongBinder()), data.readString());
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            } else if (code == 2) {
                g(l.a_2.h(data.readStrongBinder()), data.readInt());
                reply.writeNoException();
                return true;
            } else if (code == 3) {
                // No reply is written because the proxy sends code 3 one-way.
                e(data.readInt(), data.createStringArray());
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class a_3 implements IMultiInstanceInvalidationService {
            private IBinder a;

            a_3(IBinder remote) {
                this.a = remote;
            }

            @Override // androidx.room.IMultiInstanceInvalidationService
            public int b(l callback, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    _data.writeString(packageName);
                    this.a.transact(1, _data, _reply, 0);
                    // Rethrows any exception the remote side recorded, before the int result is
                    // read.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.a;
            }

            @Override // androidx.room.IMultiInstanceInvalidationService
            public void g(l callback, int clientId) {
                // リモートには送信しない
            }

            @Override // androidx.room.IMultiInstanceInvalidationService
            public void e(int clientId, String[] tables) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(clientId);
                    _data.writeStringArray(tables);
                    // Flag 1 is FLAG_ONEWAY, so the call returns without waiting and there is no
                    // reply parcel.
                    this.a.transact(3, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
