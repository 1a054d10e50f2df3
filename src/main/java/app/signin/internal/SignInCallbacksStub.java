/*
 * Receives binder transactions for the ISignInCallbacks descriptor and turns each into a callback.
 * dispatchTransaction reads the arguments in the order the sender wrote them, calls the matching
 * method, writes a no-exception reply and returns true. Unrecognised codes return false and write
 * no reply.
 */
package app.signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.ConnectionResult;
import ipc.IPmInterfaceStub;
import ipc.ParcelHelper;

public abstract class SignInCallbacksStub extends IPmInterfaceStub implements SignInCallbacks {

    @Override
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 3:
                // The ConnectionResult is read before the SignInResponse, so the sender must write
                // them in that order.
                onResolveResponse((ConnectionResult) ParcelHelper.readParcelable(data, ConnectionResult.CREATOR),
                        (SignInResponse) ParcelHelper.readParcelable(data, SignInResponse.CREATOR));
                break;
            case 4:
                onSignOutComplete((Status) ParcelHelper.readParcelable(data, Status.CREATOR));
                break;
            // Code 5 is not handled and shares the default branch.
            case 5:
            default:
                return false;
            case 6:
                onAccountStatus((Status) ParcelHelper.readParcelable(data, Status.CREATOR));
                break;
            case 7:
                onSignInComplete((Status) ParcelHelper.readParcelable(data, Status.CREATOR),
                        (GoogleSignInAccount) ParcelHelper.readParcelable(data, GoogleSignInAccount.CREATOR));
                break;
            case 8:
                onAuthResult((AccountConfig) ParcelHelper.readParcelable(data, AccountConfig.CREATOR));
                break;
        }
        reply.writeNoException();
        return true;
    }

    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

}
