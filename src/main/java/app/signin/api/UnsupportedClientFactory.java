/*
 * Client builder for SignIn.INTERNAL_API that cannot build a client: buildClient ignores all its
 * arguments and always throws.
 */
package app.signin.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

final class UnsupportedClientFactory extends Api.AbstractClientBuilder {
    UnsupportedClientFactory() {
    }

    @Override
    public final Api.Client buildClient(Context context, Looper looper,
                                        ClientSettings clientSettings, Object options,
                                        GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // This is an Error rather than an Exception, so handlers that catch only Exception do not
        // stop it.
        throw new NoSuchMethodError();
    }

}
