/*
 * Binder interface to the sign-in service; SignInServiceProxy implements it by sending one
 * transaction per method.
 */
package app.signin.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.internal.IAccountAccessor;

public interface SignInService extends IInterface {
    void setSessionMode(int i) throws RemoteException;

    void requestSync(IAccountAccessor accountAccessor, int i, boolean z) throws RemoteException;

    void resolveAccount(ResolveAccountRequest resolveAccountRequest, SignInCallbacks signInCallbacks) throws RemoteException;
}
