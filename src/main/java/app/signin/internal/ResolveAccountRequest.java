/*
 * Parcelable request carrying a version number and an Account. writeToParcel writes them as fields
 * 1 and 2 inside one object header, and ResolveAccountRequestCreator reads them back by the same
 * ids. The public constructor fixes the version at 1.
 */
package app.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import android.accounts.Account;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ResolveAccountRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResolveAccountRequest> CREATOR = new ResolveAccountRequestCreator();
    private final int version;
    private final Account account;

    ResolveAccountRequest(int version, Account account) {
        this.version = version;
        this.account = account;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        final int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.version);
        // Because the last argument is false, a null account writes no field 2, and the creator
        // then leaves the account null.
        SafeParcelWriter.writeParcelable(parcel, 2, this.account, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }

    public ResolveAccountRequest(Account account) {
        this(1, account);
    }
}
