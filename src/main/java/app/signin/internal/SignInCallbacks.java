/*
 * Callback interface for sign-in results delivered across a binder; SignInCallbacksStub maps
 * incoming transaction codes onto these five methods.
 */
package app.signin.internal;

import android.os.IInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.ConnectionResult;

public interface SignInCallbacks extends IInterface {
    void onAccountStatus(Status status);

    void onSignOutComplete(Status status);

    void onAuthResult(AccountConfig status);

    void onSignInComplete(Status status, GoogleSignInAccount account);

    void onResolveResponse(ConnectionResult outcome, SignInResponse response);

}
