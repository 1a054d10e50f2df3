package app.settings

import com.pelvofen.mailapplib.mail.MailHelper

private fun closeHelperContinuation(helper: MailHelper) {
    // Closes the helper, passing false.
    helper.close(false)
}
