package app.signin.api;

import gmsapi.Api;
import gmsinternal.AccountAccessor;
import app.signin.internal.SignInCallbacks;

/**
 * Client-side contract of the sign-in Api, built by SignInClientFactory.
 */
public interface SignInClient extends Api.Client {
    void connect();

    void disconnect();

    void resolveAccount(AccountAccessor accountAccessor, boolean isSignIn);

    void setCallbacks(SignInCallbacks childProxy);
}
