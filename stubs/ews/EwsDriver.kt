/*
 * Stand-in for the app's Exchange Web Services (EWS) driver, whose transport (SOAP over HTTPS,
 * Autodiscover) is not in the tree and whose server can't be had here. It holds what the code hands
 * it (service URL, credentials, the notification subscription and watermark) and does the plain
 * work around it: the conventional EWS URL of an address, and an error text for every request
 * it can't make. Autodiscover finds nothing and a driver is never available, so the account
 * editor's EWS check (AccountSettingsFragment) reports the failure with that text.
 */
package ews

/**
 * The Exchange (EWS) connection of an account: the service URL, the credentials and the state of
 * its notification subscription (subscription id and watermark). MailHelper opens one for server
 * type 3, and a scanned message carries it (AlertManager.MatchCallback.getAlertSound).
 */
class EwsDriver(
    val serviceUrl: String?,
    val domain: String?,
    val user: String?,
    val password: String?,
    var subscription: String?,
    var watermark: String?,
    val acceptAllCertificates: Boolean
) {
    /** Whether the server answered; there is no EWS transport here, so never. */
    val isAvailable: Boolean
        get() {
            setError("No Exchange (EWS) connection to " + (serviceUrl ?: "no service URL") + ": EWS is not supported in this build")
            return false
        }

    companion object {
        @Volatile
        private var error: String? = null

        private fun setError(text: String) {
            error = text
        }

        /** The EWS service URL that Autodiscover names for this address, or null when none is found. */
        @JvmStatic
        fun discoverUrl(emailAddress: String, domain: String?, user: String?, password: String?, acceptAllCertificates: Boolean): String? {
            setError("Autodiscover for $emailAddress is not supported in this build")
            return null
        }

        /** The usual EWS address of the server of this e-mail address: https://host/EWS/Exchange.asmx. */
        @JvmStatic
        fun buildEwsUrl(emailAddress: String): String? {
            val at = emailAddress.lastIndexOf('@')
            if (at < 0 || at == emailAddress.length - 1) {
                return null
            }
            return "https://" + emailAddress.substring(at + 1).trim() + "/EWS/Exchange.asmx"
        }

        /** The text of the last failed request, or null. */
        @JvmStatic
        fun lastError(): String? = error

        @JvmStatic
        fun clearError() {
            error = null
        }
    }
}
