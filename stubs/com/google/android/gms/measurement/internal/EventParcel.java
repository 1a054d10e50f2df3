package com.google.android.gms.measurement.internal;

import android.os.Parcelable;

/**
 * Stand-in for the Google Play services measurement event parcel (see VersionedSafeParcel).
 */
public final class EventParcel extends VersionedSafeParcel {
    public static final Parcelable.Creator<EventParcel> CREATOR = creator(EventParcel::new, EventParcel[]::new);

    EventParcel(int version) {
        super(version);
    }
}
