/*
 * Client-side binder proxy for the ISignInService descriptor. Each method writes its arguments
 * into a new parcel in declaration order and sends it with a fixed transaction code: 7 for
 * setSessionMode, 9 for requestSync and 12 for resolveAccount.
 */
package app.signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.IAccountAccessor;
import ipc.IPmInterfaceProxy;
import ipc.ParcelHelper;

public final class SignInServiceProxy extends IPmInterfaceProxy implements SignInService {

    @Override
    public final void setSessionMode(int i) throws RemoteException {
        Parcel newParcel = newParcel();
        newParcel.writeInt(i);
        transact(7, newParcel);
    }

    @Override
    public final void requestSync(IAccountAccessor accountAccessor, int i, boolean z) throws RemoteException {
        Parcel newParcel = newParcel();
        ParcelHelper.writeParcelable(newParcel, accountAccessor);
        newParcel.writeInt(i);
        // The account accessor, the int and the boolean are written in that order, and the service
        // must read them the same way for code 9.
        ParcelHelper.writeBoolean(newParcel, z);
        transact(9, newParcel);
    }

    @Override
    public final void resolveAccount(ResolveAccountRequest resolveAccountRequest,
                                     SignInCallbacks signInCallbacks) throws RemoteException {
        Parcel newParcel = newParcel();
        // The request is written before the callbacks, so the receiving side must read them in
        // this order for code 12.
        ParcelHelper.writeRequiredParcelable(newParcel, resolveAccountRequest);
        ParcelHelper.writeParcelable(newParcel, signInCallbacks);
        transact(12, newParcel);
    }

    public SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

}
