package com.google.android.gms.measurement.internal;

import android.os.Parcelable;

/**
 * Stand-in for the Google Play services measurement conditional user property parcel (see VersionedSafeParcel).
 */
public final class ConditionalUserPropertyParcel extends VersionedSafeParcel {
    public static final Parcelable.Creator<ConditionalUserPropertyParcel> CREATOR = creator(ConditionalUserPropertyParcel::new, ConditionalUserPropertyParcel[]::new);

    ConditionalUserPropertyParcel(int version) {
        super(version);
    }
}
