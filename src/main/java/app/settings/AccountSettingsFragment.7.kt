package app.settings

import android.accounts.AccountManager
import android.app.ProgressDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import app.adapter.RowAdapter
import com.pelvofen.mailapplib.R
import common.MailSender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import logging.Logger
import app.adapter.FolderBinding
import app.alerts.provider.AlertUris
import java.util.ArrayList

class AccountSettingsFragment :
    ListFragment(),
    LoaderManager.LoaderCallbacks<Cursor> {
    private var headerView: View? = null
    private var contentView: View? = null
    private var account: AccountConfig? = AccountConfig()
    private var binding: FolderBinding? = null
    private var dialogFragment: DialogFragment? = null

    /** Whether the SMTP connection check has succeeded. */
    private var connectionVerified = false
    private var progressDialog: ProgressDialog? = null

    /** The running SMTP verification, or null when none is running. */
    private var connectionJob: Job? = null

    private val hostDialogListener = HostListener()

    private val smtpHostListener = SmtpHostListener()

    private val smtpPortListener = SmtpPortListener()
    private val passwordListener = PasswordListener()

    private val serviceUrlListener = ServiceUrlListener()
    private val secondaryClientListener = IncomingFieldListener()
    private val dialogFolderListener = DialogFolderListener()
    private var iconView: View? = null
    private var checkboxAdapter: CheckableListAdapter? = null

    /** Adapter whose rows are always the password row. */
    private inner class CheckableListAdapter(
        context: Context?,
        list: List<Any?>,
    ) : RowAdapter(context, list, 1) {
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            // The recycled view is ignored: every call builds a fresh password row, and the base
            // adapter then binds it.
            val view = createPasswordView()
            super.getView(position, view, parent)
            return view
        }
    }

    /** Adapter whose rows are always the secondary client row. */
    private inner class SecondaryClientAdapter(
        context: Context?,
    ) : RowAdapter(context, ArrayList<Any?>(), 1) {
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            val view = createSecondaryClientViewRow()
            super.getView(position, view, parent)
            return view
        }
    }

    /**
     * Shows a progress dialog and sends a verification email with the SMTP settings
     * on a background dispatcher. On success the connection is marked as verified;
     * on failure an error dialog is shown.
     */
    private suspend fun sendVerificationEmail() {
        prepareForConnection()
        val dialog =
            ProgressDialog(activity).apply {
                setTitle(R.string.connecting_title)
                setMessage(requireActivity().getString(R.string.connecting_message))
                // A newly built dialog is not showing yet, so this guard shows it exactly once.
                if (!isShowing) {
                    show()
                }
            }
        val success =
            try {
                // The mail send runs on the IO dispatcher so that network work stays off the main
                // thread. The suspend call resumes on the caller's context afterwards.
                withContext(Dispatchers.IO) {
                    // A null send host, incoming port, user name or email address makes one of
                    // these `!!` calls throw inside the try. That is reported as a failed check,
                    // not a crash.
                    MailSender.sendVerification(
                        requireActivity().applicationContext,
                        account!!.getProtocol(),
                        account!!.getSendHost()!!,
                        account!!.getIncomingPort()!!,
                        account!!.getUseTls() == 1,
                        account!!.getUserName()!!,
                        account!!.getPassword(),
                        account!!.getEmailAddress(),
                        account!!.getEmailAddress()!!,
                        getString(R.string.verification_subject),
                        getString(R.string.verification_message),
                    )
                }
                true
            } catch (e: Exception) {
                Logger.r(TAG, "Error sending SMTP verification email: ${e.message}")
                e.printStackTrace()
                false
            }
        // The job reference is cleared as soon as the send has finished, whether it succeeded or
        // failed, so it is null again before any result dialog is shown.
        connectionJob = null
        try {
            dialog.dismiss()
            // If the activity is finishing, the progress dialog is still dismissed, but no result
            // dialog is shown and the verified flag is left unchanged.
            if (requireActivity().isFinishing) {
                return
            }
            if (success) {
                showResourceDialog(R.string.check_smtp_connection_success_title, R.string.check_smtp_connection_success_message)
                // This is the only place the flag is set to true, and only after a send has
                // completed without throwing.
                connectionVerified = true
            } else {
                val message = getString(R.string.check_smtp_connection_fail_message)
                val error: String? = null
                val text = if (!TextUtils.isEmpty(error)) message + "\n\n" + error else message
                showMessageDialog(
                    requireActivity().getString(R.string.check_connection_fail_title),
                    text,
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun addIdleFolderPreference() {
        // Index 1 is the only case that gets an idle folder row, and it starts with an empty
        // value.
        if (account!!.getIdleFolderIndex() == 1) {
            binding!!.add(
                MailSender.RowViews.stringRow(
                    activity!!,
                    listView,
                    R.string.idle_folder,
                    "",
                    R.string.hint_idle_folder,
                ).apply {
                    id = R.id.idle_folder
                },
                true,
            )
        }
    }

    /** Shows the Gmail tabs help page. */
    private fun editGmailTabs() {
        openWebPage("file:///android_asset/gmail_tabs_help_2020.html")
    }

    /**
     * Assigns a folder row to this account, renames it and marks it as not scanned.
     *
     * @param folderId  the string ID of the folder row
     * @param newName   the new name to set
     */
    private fun updateAccountName(
        folderId: String?,
        newName: String?,
    ) {
        val cr: ContentResolver = requireActivity().contentResolver
        val initialValues = ContentValues()
        // This moves the folder row to this account in the same update that renames it.
        initialValues.put("account_id", account!!.getAccountId())
        initialValues.put("name", newName)
        // Setting scanned to 0 marks the renamed folder as not yet scanned.
        initialValues.put("scanned", 0)
        // The update matches a single row by _id. If nothing matched, the failure is only logged,
        // never thrown.
        if (cr.update(
                AlertUris.getFolderTableUri(),
                initialValues,
                "_id=?",
                arrayOf(folderId),
            ) <= 0
        ) {
            Log.e(TAG, "insert failed: $initialValues")
        }
    }

    private fun addRefreshInstructions() {
        // Index 1 is the only case that gets the refresh instructions, framed by a line row above
        // and below.
        if (account!!.getIdleFolderIndex() == 1) {
            binding!!.add(MailSender.RowViews.line(requireActivity(), listView))
            binding!!.add(
                MailSender.RowViews.refresh(activity!!, listView, R.string.refresh_instructions),
            )
            binding!!.add(MailSender.RowViews.line(activity!!, listView))
        }
    }

    /**
     * Opens the host name editor dialog.
     * The title names the IMAP or POP3 host only when the protocol is 7; otherwise it is empty.
     */
    private fun editHost() {
        val title: String =
            if (account!!.getProtocol() == 7) {
                // Inside protocol 7, idle folder index 1 selects the IMAP label, and any other
                // index selects the POP3 label.
                if (account!!.getIdleFolderIndex() == 1) {
                    getString(R.string.imap_host)
                } else {
                    getString(R.string.pop3_host)
                }
            } else {
                ""
            }
        showTitledInputDialog("host_dialog_tag", title, account!!.getHost(), hostDialogListener)
    }

    /**
     * Validates that all required account fields have been filled in.
     * Returns false if any are missing, showing a warning for most of them.
     */
    private fun validateAccountSettings(): Boolean {
        // Index 3 requires an email address instead of a host. Any other index requires a host.
        if (account!!.getIdleFolderIndex() == 3) {
            if (TextUtils.isEmpty(account!!.getEmailAddress())) {
                showResourceDialog(
                    R.string.account_incomplete_title,
                    R.string.account_incomplete_message,
                )
                return false
            }
        } else if (TextUtils.isEmpty(account!!.getHost())) {
            showResourceDialog(
                R.string.account_incomplete_title,
                R.string.account_incomplete_message,
            )
            return false
        }
        // A missing description fails validation silently, unlike the other checks.
        if (TextUtils.isEmpty(account!!.getDescription())) {
            return false
        }
        if (TextUtils.isEmpty(account!!.getUserName())) {
            showResourceDialog(
                R.string.account_incomplete_title,
                R.string.account_incomplete_message,
            )
            return false
        }
        // An empty password fails only when the account is set to use a password.
        if (TextUtils.isEmpty(account!!.getPassword())) {
            if (account!!.isUsePassword()) {
                showResourceDialog(
                    R.string.account_incomplete_title,
                    R.string.account_incomplete_message,
                )
                return false
            }
        }
        return true
    }

    private fun addEmailAddressPreference() {
        // Index 3 accounts get no email address row here. validateAccountSettings still requires
        // an email address for them.
        if (account!!.getIdleFolderIndex() != 3) {
            binding!!.add(
                MailSender.RowViews.stringRow(
                    requireActivity(),
                    listView,
                    R.string.email_address,
                    account!!.getEmailAddress(),
                    R.string.hint_email_address,
                ).apply {
                    id = R.id.email_address
                },
                true,
            )
        }
    }

    private fun editIcon() {
        showFolderPicker()
    }

    /**
     * Requires a non-empty username that matches a Google account on the device.
     * Otherwise shows a warning or the Gmail password dialog and returns false.
     */
    private fun canSave(): Boolean {
        if (TextUtils.isEmpty(account!!.getUserName())) {
            MailSender.showWarning(
                activity!!,
                getString(R.string.warning),
                getString(R.string.has_password_off_no_username),
            )
            return false
        }
        val accounts =
            AccountManager
                .get(activity)
                .getAccountsByType("com.google")
        for (acct in accounts) {
            val name = acct.name
            if (name.contains(account!!.getUserName()!!)) {
                return true
            }
        }
        showGmailPasswordDialog()
        return false
    }

    /**
     * The idle variant changes only the label and hint resources. It always uses the same row id,
     * R.id.check_interval.
     */
    private fun addCheckIntervalPreference(idle: Boolean = false) {
        binding!!.add(
            MailSender.RowViews
                .stringRow(
                    activity!!,
                    listView,
                    if (idle) R.string.normal_check_interval else R.string.check_interval,
                    AlertUris.Accounts.CheckIntervals.getLabel(requireContext(), account!!.getCheckInterval()),
                    if (idle) R.string.hint_normal_check_interval else R.string.hint_check_interval,
                ).apply {
                    id = R.id.check_interval
                },
            true,
        )
    }

    /** Opens the folder dialog for this account. */
    private fun editIdleFolder() {
        showPrimaryFolderDialog(
            account!!.getAccountId(),
            account!!.getIdleInterval(),
            dialogFolderListener
        )
    }

    /**
     * Without SSL this always reports true. With SSL it reports whether the SMTP check has
     * succeeded.
     */
    private fun needsVerification(): Boolean =
        if (!account!!.isUseSsl()) {
            true
        } else {
            connectionVerified
        }

    /**
     * Adds the "Use Password" checkbox together with an adapter showing the password row,
     * or the password row alone.
     */
    private fun addPasswordPreference() {
        // Protocol 1 gets a "Use Password" checkbox plus an adapter that starts with an empty list
        // and is checked to match the account. Every other protocol gets the password row
        // directly.
        if (account!!.getProtocol() == 1) {
            binding!!.add(
                MailSender.RowViews
                    .checkRow(
                        requireActivity(),
                        listView,
                        R.string.use_password,
                        R.string.hint_use_password,
                    ).apply {
                        id = R.id.has_password
                        findViewById<CompoundButton>(R.id.chk).apply {
                            isChecked = account!!.isUsePassword()
                        }
                    },
                true,
            )
            val checkables: ArrayList<Any?> =
                ArrayList<Any?>()
            checkboxAdapter = CheckableListAdapter(activity, checkables)
            binding!!.setAdapter(checkboxAdapter)
            // The checked state is copied from the account when the row is built. The false
            // argument is passed through to the adapter unchanged.
            checkboxAdapter!!.setChecked(account!!.isUsePassword(), false)
        } else {
            binding!!.add(
                createPasswordView(),
                true,
            )
        }
    }

    private fun editPassword() {
        val title = getString(R.string.password)
        showSimpleInputDialog(
            "password_dialog_tag",
            title,
            "",
            getString(R.string.password),
            1,
            passwordListener,
        )
    }

    private fun createPasswordView(): View {
        val view =
            MailSender.RowViews
                .stringRow(
                    activity!!,
                    listView,
                    R.string.password,
                    maskPassword(account!!.getPassword()),
                    R.string.hint_password,
                ).apply {
                    id = R.id.password
                }
        // This holds only the most recently created password row, because the adapter creates a
        // new one on every getView call.
        headerView = view
        return view
    }

    private fun applyToggleListener() {
        showClientDialog(secondaryClientListener)
    }

    /**
     * Creates the secondary email client row showing the display name.
     * Lazily assigns the default package name if not already set.
     */
    private fun createSecondaryClientViewRow(): View {
        // Rendering the row has a side effect: an empty package name is replaced on the account
        // before the display name is resolved.
        if (TextUtils.isEmpty(account!!.getClientPackageName())) {
            account!!.setClientPackageName("secondaryClientPackageName")
        }
        iconView =
            MailSender.RowViews.stringRow(
                activity!!,
                listView,
                R.string.secondary_client_package_name,
                resolveDisplayName(account!!.getClientPackageName()),
                R.string.hint_secondary_email_client,
            )
        iconView!!.id = R.id.secondary_client_package_name
        return iconView!!
    }

    private fun editServiceUrl() {
        val title = getString(R.string.service_url)
        showTitledInputDialog("service_url_dialog_tag", title, account!!.getServiceUrl(), serviceUrlListener)
    }

    private fun addServiceUrlPreference() {
        if (account!!.getIdleFolderIndex() == 3) {
            account!!.getServiceUrl().let { serviceUrl ->
                val displayName =
                    if (TextUtils.isEmpty(serviceUrl)) getString(R.string.auto_discover) else serviceUrl
                binding!!.add(
                    MailSender.RowViews.stringRow(
                        requireActivity(),
                        listView,
                        R.string.service_url,
                        displayName,
                        R.string.hint_service_url,
                    ).apply {
                        id = R.id.service_url
                    },
                    true,
                )
            }
        }
    }

    private fun editSmtpHost() {
        val title = getString(R.string.smtp_host)
        showTitledInputDialog(
            "smtp_host_dialog_tag",
            title,
            account!!.getSendHost(),
            smtpHostListener,
        )
    }

    /**
     * Adds the SMTP host row.
     * Shown when the protocol is 7, or when it is 0 and the idle folder index is 1.
     */
    private fun addSmtpHostPreference() {
        // The row is added when the protocol is 7, or when the protocol is 0 and the idle folder
        // index is 1. Every other combination returns without adding anything.
        if (account!!.getProtocol() != 7) {
            if (account!!.getProtocol() != 0) {
                return
            }
            if (account!!.getIdleFolderIndex() != 1) {
                return
            }
        }
        binding!!.add(
            MailSender.RowViews.stringRow(
                requireActivity(),
                listView,
                R.string.smtp_host,
                account!!.getSendHost(),
                R.string.hint_smtp_host,
            ).apply {
                id = R.id.smtp_host
            },
            true,
        )
    }

    private fun editSmtpPort() {
        // The title is empty unless the protocol is 7. The editor starts from the incoming port
        // value.
        val title = if (account!!.getProtocol() == 7) getString(R.string.smtp_port) else ""
        showTitledInputDialog(
            "smtp_port_dialog_tag",
            title,
            account!!.getIncomingPort(),
            smtpPortListener,
        )
    }

    companion object {
        /**
         * The fully qualified class name is used as the log tag.
         */
        private val TAG: String = AccountSettingsFragment::class.java.name
    }
}
