package app.licensing

/**
 * The answers of the app's licence checker (MailApp.getLicenseChecker) to a licence request of the
 * mail service: an event of the check, an error of the app's own setup, or "not allowed".
 */
interface ErrorCallback {
    fun onEvent(code: Int, response: Int, token: String?)

    fun onAppError(code: Int)

    fun onNotAllowed(code: Int, response: Int, packageName: String?)
}
