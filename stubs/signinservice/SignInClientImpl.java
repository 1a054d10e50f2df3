/*
 * Connects through GmsClient and, once bound, gets the remote SignInService interface.
 * resolveAccount then sends the settings' account, or the default, with the callbacks from the
 * last setCallbacks call, which are null before it. A RemoteException is rethrown as
 * IllegalStateException.
 */
package signinservice;

import android.content.Context;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.Collections;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import app.signin.api.SignInClient;
import app.signin.api.SignInOptions;
import app.signin.internal.ResolveAccountRequest;
import app.signin.internal.SignInCallbacks;
import app.signin.internal.SignInService;
import app.signin.internal.SignInServiceProxy;

/**
 * Stand-in for the Google Play services sign-in client that SignInClientFactory builds (the
 * service itself lives in Play services, not in this app). It binds through the served GmsClient
 * and forwards resolveAccount to the remote SignInService for the settings' account.
 */
public final class SignInClientImpl extends GmsClient<SignInService> implements SignInClient {
    private final ClientSettings clientSettings;
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener;
    private SignInCallbacks callbacks;

    public SignInClientImpl(Context context, Looper looper, boolean requiresSignIn, ClientSettings clientSettings,
                            SignInOptions options, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 44, clientSettings, connectionCallbacks, connectionFailedListener);
        this.clientSettings = clientSettings;
        this.connectionFailedListener = connectionFailedListener;
    }

    @Override
    public void connect() {
        // A bound service is asked for its interface; a failed binding goes to the failure listener.
        connect(result -> {
            if (result.isSuccess()) {
                getRemoteService(null, Collections.<Scope>emptySet());
            } else if (connectionFailedListener != null) {
                connectionFailedListener.onConnectionFailed(result);
            }
        });
    }

    @Override
    public void resolveAccount(IAccountAccessor accountAccessor, boolean isSignIn) {
        try {
            getService().resolveAccount(new ResolveAccountRequest(clientSettings.getAccountOrDefault()), callbacks);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setCallbacks(SignInCallbacks childProxy) {
        this.callbacks = childProxy;
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.gms.signin.service.START";
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.google.android.gms.signin.internal.ISignInService";
    }

    @Override
    protected SignInService createServiceInterface(IBinder binder) {
        return new SignInServiceProxy(binder);
    }
}
