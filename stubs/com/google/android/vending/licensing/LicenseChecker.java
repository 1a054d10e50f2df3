/*
 * Stand-in for the Google Play licensing library (LVL) LicenseChecker, which is not served here.
 * There is no licence server to ask, so this checker refuses every licence: allowAccess() is
 * always false and checkAccess reports "not allowed". Only the members the app calls.
 */
package com.google.android.vending.licensing;

import android.content.Context;

import app.licensing.ErrorCallback;
import licensing.LicenseDeviceStore;

public class LicenseChecker {
    /** The "not licensed" response of the licence server. */
    public static final int NOT_LICENSED = 0x0231;

    private final Context context;
    private final LicenseDeviceStore policy;

    /**
     * @param policy    keeps the last licence response
     * @param publicKey the store's key that signs licence responses (unused: nothing is signed)
     */
    public LicenseChecker(Context context, LicenseDeviceStore policy, String publicKey, int retries, int interval) {
        this.context = context;
        this.policy = policy;
        policy.processResponse(NOT_LICENSED);
    }

    /** Whether the last licence response allows the app to run; never, here. */
    public boolean allowAccess() {
        return policy.allowAccess();
    }

    /** Asks for the licence; the answer (always "not allowed") goes to callback. */
    public void checkAccess(ErrorCallback callback) {
        policy.processResponse(NOT_LICENSED);
        callback.onNotAllowed(NOT_LICENSED, NOT_LICENSED, context.getPackageName());
    }
}
