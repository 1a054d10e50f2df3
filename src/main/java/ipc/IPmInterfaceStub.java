/*
 * Server-side base for Binder stubs. It registers itself under the given descriptor.
 * Interface-range calls have their token checked and go to the subclass's dispatchTransaction,
 * while higher codes are offered to Binder's own handling first.
 */
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IPmInterfaceStub extends Binder implements IInterface {

    protected IPmInterfaceStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = false;
        // Codes up to the last call transaction belong to the interface; higher ones go to Binder
        if (code <= 0x00FFFFFF)
        {
            // A request whose token does not match this descriptor is rejected with an exception
            // before it reaches dispatchTransaction.
            data.enforceInterface(getInterfaceDescriptor());
        }
        else
        {
            handled = super.onTransact(code, data, reply, flags);
        }
        // Only a system code that Binder handled returns here; every interface code leaves handled
        // false and falls through to the subclass.
        if (handled)
        {
            return true;
        }
        return dispatchTransaction(code, data, reply, flags);
    }

    protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException;
}
