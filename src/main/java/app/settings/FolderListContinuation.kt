package app.settings

import com.pelvofen.mailapplib.mail.MailHelper

private fun folderListContinuation(helper: MailHelper): Any? {
    // Returns the helper's folder list, typed as Any?.
    return helper.getFolderList()
}
