/*
 * Sign-in result sent across processes as a safe parcelable, carrying a status code, a result code
 * and an optional resolution Intent. SignInResponseCreator rebuilds it from the same field ids
 * that writeToParcel uses.
 */
package app.signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInResponse extends AbstractSafeParcelable implements Result {
    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
    final private int statusCode;
    private int resultCode;
    private Intent resolution;

    /**
     * The constructor is package-private, so instances come from the creator or from other classes
     * in this package.
     */
    SignInResponse(int statusCode, int resultCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resultCode = resultCode;
        this.resolution = resolution;
    }

    @Override
    public final Status getStatus() {
        // Only resultCode decides the status; statusCode is carried but not read here. Zero maps
        // to Status.RESULT_SUCCESS, and any other value maps to Status.RESULT_INTERNAL_ERROR.
        if (this.resultCode == 0) {
            return Status.RESULT_SUCCESS;
        }
        return Status.RESULT_INTERNAL_ERROR;
    }
    /**
     * Writes statusCode as field 1, resultCode as field 2 and the resolution as field 3; a null
     * resolution writes no field 3.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.statusCode);
        SafeParcelWriter.writeInt(parcel, 2, this.resultCode);
        SafeParcelWriter.writeParcelable(parcel, 3, this.resolution, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
