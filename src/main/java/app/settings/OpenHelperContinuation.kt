package app.settings

import com.pelvofen.mailapplib.mail.MailHelper

private fun openHelperContinuation(helper: MailHelper, fragment: AccountSettingsFragment, properties: MailHelper.MailHelperProperties) {
    // The third argument is true only when maxItems is exactly 1.
    helper.open(fragment.requireActivity().applicationContext,
            fragment.accountModel!!.outgoingPort,
            fragment.accountModel!!.maxItems == 1,
            properties
    )
}
