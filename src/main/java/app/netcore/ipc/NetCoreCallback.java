/*
 * Receives status changes and fatal errors over Binder. A caller subclasses Stub, implements both
 * callbacks and hands its binder to the service. The service's transactions then reach onTransact,
 * which checks the interface token, decodes the arguments and calls the matching method.
 */
package app.netcore.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorsazo.data.FatalError;

public interface NetCoreCallback extends IInterface {

    void onChanged(int status);

    void onFatalError(FatalError error);

    abstract class Stub extends Binder implements NetCoreCallback {

        private static final String DESCRIPTOR = "com.dorsazo.module.netcore.INetCoreCallback";

        public Stub() {
            // Registers this object under DESCRIPTOR, so a same-process queryLocalInterface for
            // that descriptor returns it directly instead of marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        static final int TRANSACTION_onChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onFatalError = IBinder.FIRST_CALL_TRANSACTION + 1;

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onChanged:
                    // Rejects a parcel whose leading interface token differs from DESCRIPTOR
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    onChanged(data.readInt());
                    return true;
                case TRANSACTION_onFatalError:
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int of 0 means the sender passed null; any other value is followed
                    // by the FatalError fields. Neither callback writes anything to reply.
                    onFatalError(data.readInt() != 0 ? FatalError.CREATOR.createFromParcel(data) : null);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
