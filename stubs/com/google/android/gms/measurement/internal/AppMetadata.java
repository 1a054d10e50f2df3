package com.google.android.gms.measurement.internal;

import android.os.Parcelable;

/**
 * Stand-in for the Google Play services measurement app metadata parcel (see VersionedSafeParcel).
 */
public final class AppMetadata extends VersionedSafeParcel {
    public static final Parcelable.Creator<AppMetadata> CREATOR = creator(AppMetadata::new, AppMetadata[]::new);

    AppMetadata(int version) {
        super(version);
    }
}
