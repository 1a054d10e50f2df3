package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.function.IntFunction;

/**
 * Shared body of the Google Play services parcel stand-ins that app.measurement.MeasurementServiceStub
 * and app.signin.internal.SignInCallbacksStub read (play-services-measurement and the sign-in service
 * are not on Maven Central). No code of this app reads their fields, so only the version field (1) is
 * kept; other fields are skipped on reading.
 */
public abstract class VersionedSafeParcel extends AbstractSafeParcelable {
    final int version;

    protected VersionedSafeParcel(int version) {
        this.version = version;
    }

    protected static <T> Parcelable.Creator<T> creator(IntFunction<T> make, IntFunction<T[]> array) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel parcel) {
                int end = SafeParcelReader.validateObjectHeader(parcel);
                int version = 0;
                while (parcel.dataPosition() < end) {
                    int header = SafeParcelReader.readHeader(parcel);
                    if (SafeParcelReader.getFieldId(header) == 1) {
                        version = SafeParcelReader.readInt(parcel, header);
                    } else {
                        SafeParcelReader.skipUnknownField(parcel, header);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, end);
                return make.apply(version);
            }

            @Override
            public T[] newArray(int size) {
                return array.apply(size);
            }
        };
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, version);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
