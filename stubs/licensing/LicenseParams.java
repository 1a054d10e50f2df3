/*
 * Stand-in for the licensing library's obfuscator settings (salt, package, device id), which are
 * not served here. The stand-in policy keeps nothing on disk, so they are only held.
 */
package licensing;

public class LicenseParams {
    private final byte[] salt;
    private final String packageName;
    private final String deviceId;

    public LicenseParams(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
