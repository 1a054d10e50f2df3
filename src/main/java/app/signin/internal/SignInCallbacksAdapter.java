/*
 * Base for callbacks that need only onAuthResult. The other four callbacks are final no-ops, so
 * subclasses must implement onAuthResult and cannot override the rest.
 */
package app.signin.internal;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.ConnectionResult;

public abstract class SignInCallbacksAdapter extends SignInCallbacksStub {

    @Override
    public final void onSignInComplete(Status status, GoogleSignInAccount account) {

    }

    @Override
    public final void onSignOutComplete(Status status) {

    }

    @Override
    public final void onAccountStatus(Status status) {

    }

    @Override
    public final void onResolveResponse(ConnectionResult outcome, SignInResponse response) {

    }
}
