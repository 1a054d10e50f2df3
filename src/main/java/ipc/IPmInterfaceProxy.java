/*
 * Client-side base for Binder proxies. newParcel starts a request stamped with the interface
 * descriptor, and subclasses write their arguments after it. transact sends the request to the
 * remote binder, rethrows any exception the remote side wrote into the reply, and recycles both
 * parcels.
 */
package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IPmInterfaceProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected IPmInterfaceProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected final Parcel newParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    protected final void transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            // The caller's data parcel is recycled here as well, so it must not be touched after
            // transact returns or throws.
            data.recycle();
            reply.recycle();
        }
    }
}
