package app.settings

import android.app.ProgressDialog
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.pelvofen.mailapplib.R
import kotlin.jvm.internal.Ref

/**
 * The Ref cells are shared mutable values written by the connection check before this runs.
 */
private fun connectionCheckContinuation(progress: Ref.ObjectRef<ProgressDialog?>, fragment: AccountSettingsFragment, success: Ref.BooleanRef, verifySuccess: Boolean, failText: Ref.ObjectRef<String?>, discoveryOk: Ref.BooleanRef, mailOk: Ref.BooleanRef) {
    // Dismissing can throw if the window is gone, or if there is no dialog. The error is only
    // printed, and element stays set in that case.
    try {
        progress.element!!.dismiss()
        progress.element = null
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // No dialogs are shown once the activity is finishing.
    if (fragment.requireActivity().isFinishing) return
    if (success.element) {
        fragment.showDialogStrings(R.string.check_connection_success_title, R.string.check_connection_success_message)
        fragment.setModified(true)
        if (!TextUtils.isEmpty(fragment.accountModel!!.signature)) {
            // A non-empty signature is previewed in the service_url row.
            val vParent: View? = fragment.formBuilder?.findRow(R.id.service_url)
            val preview = vParent?.findViewById<TextView>(R.id.txt_preview)
            if (preview != null) {
                preview.text = fragment.accountModel!!.signature
            }
        }
        if (verifySuccess) {
            fragment.refreshAccount()
        }
    } else {
        var message: String
        // failText is formatted into ews_server_error. With no text, no extra paragraph is
        // appended.
        if (!TextUtils.isEmpty(failText.element)) {
            message = fragment.getString(R.string.ews_server_error)
            message = String.format(message, failText.element)
        } else {
            message = ""
        }
        // A separate message covers the case where discovery and mail both succeeded but the check
        // still failed.
        if (discoveryOk.element && mailOk.element) {
            var text = fragment.getString(R.string.check_connection_discovery_ok_fail_message)
            if (!TextUtils.isEmpty(message)) {
                text += "\n\n" + message
            }
            fragment.showAlertDialog(fragment.getString(R.string.check_connection_fail_title), text)
        } else {
            var text = fragment.getString(R.string.check_connection_fail_message)
            if (!TextUtils.isEmpty(message)) {
                text += "\n\n" + message
            }
            fragment.showAlertDialog(fragment.getString(R.string.check_connection_fail_title), text)
        }
    }
}
