/*
 * Sign-in client contract on the Play services Api.Client base: connect, disconnect, resolve an
 * account, and set the callbacks that receive results.
 */
package app.signin.api;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.IAccountAccessor;
import app.signin.internal.SignInCallbacks;

public interface SignInClient extends Api.Client {
    void connect();

    void disconnect();

    void resolveAccount(IAccountAccessor accountAccessor, boolean isSignIn);

    void setCallbacks(SignInCallbacks childProxy);
}
