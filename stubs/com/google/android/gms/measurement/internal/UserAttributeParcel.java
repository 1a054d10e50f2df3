package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Google Play services measurement user attribute parcel (see VersionedSafeParcel).
 */
public final class UserAttributeParcel extends VersionedSafeParcel {
    public static final Parcelable.Creator<UserAttributeParcel> CREATOR = new Parcelable.Creator<UserAttributeParcel>() {
        @Override
        public UserAttributeParcel createFromParcel(Parcel parcel) {
            return new UserAttributeParcel(readVersion(parcel));
        }

        @Override
        public UserAttributeParcel[] newArray(int size) {
            return new UserAttributeParcel[size];
        }
    };

    UserAttributeParcel(int version) {
        super(version);
    }
}
