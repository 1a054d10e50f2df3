/*
 * Stand-in for the licensing library's policy (the store of the last licence response), which is
 * not served here. It keeps the last response in memory; only a "licensed" response would allow,
 * and the checker stand-in never receives one.
 */
package licensing;

import android.content.Context;

public class LicenseDeviceStore {
    /** The "licensed" response of the licence server. */
    public static final int LICENSED = 0x0100;

    private final LicenseParams obfuscator;
    private int lastResponse = -1;

    public LicenseDeviceStore(Context context, LicenseParams obfuscator) {
        this.obfuscator = obfuscator;
    }

    public void processResponse(int response) {
        lastResponse = response;
    }

    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}
