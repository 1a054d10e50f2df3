package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Google Play services measurement app metadata parcel (see VersionedSafeParcel).
 */
public final class AppMetadata extends VersionedSafeParcel {
    public static final Parcelable.Creator<AppMetadata> CREATOR = new Parcelable.Creator<AppMetadata>() {
        @Override
        public AppMetadata createFromParcel(Parcel parcel) {
            return new AppMetadata(readVersion(parcel));
        }

        @Override
        public AppMetadata[] newArray(int size) {
            return new AppMetadata[size];
        }
    };

    AppMetadata(int version) {
        super(version);
    }
}
