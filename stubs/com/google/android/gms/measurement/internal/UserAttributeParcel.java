package com.google.android.gms.measurement.internal;

import android.os.Parcelable;

/**
 * Stand-in for the Google Play services measurement user attribute parcel (see VersionedSafeParcel).
 */
public final class UserAttributeParcel extends VersionedSafeParcel {
    public static final Parcelable.Creator<UserAttributeParcel> CREATOR = creator(UserAttributeParcel::new, UserAttributeParcel[]::new);

    UserAttributeParcel(int version) {
        super(version);
    }
}
