package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Google Play services measurement conditional user property parcel (see VersionedSafeParcel).
 */
public final class ConditionalUserPropertyParcel extends VersionedSafeParcel {
    public static final Parcelable.Creator<ConditionalUserPropertyParcel> CREATOR = new Parcelable.Creator<ConditionalUserPropertyParcel>() {
        @Override
        public ConditionalUserPropertyParcel createFromParcel(Parcel parcel) {
            return new ConditionalUserPropertyParcel(readVersion(parcel));
        }

        @Override
        public ConditionalUserPropertyParcel[] newArray(int size) {
            return new ConditionalUserPropertyParcel[size];
        }
    };

    ConditionalUserPropertyParcel(int version) {
        super(version);
    }
}
