package app.signin.internal;

import android.os.Parcelable;

import com.google.android.gms.measurement.internal.VersionedSafeParcel;

/**
 * Stand-in for the Google Play services sign-in result that the sign-in service hands to
 * SignInCallbacks.onAuthResult (transaction 8). The service is not part of this app; only the
 * version field (1) is kept, other fields are skipped on reading.
 */
public final class AccountConfig extends VersionedSafeParcel {
    public static final Parcelable.Creator<AccountConfig> CREATOR = creator(AccountConfig::new, AccountConfig[]::new);

    AccountConfig(int version) {
        super(version);
    }
}
