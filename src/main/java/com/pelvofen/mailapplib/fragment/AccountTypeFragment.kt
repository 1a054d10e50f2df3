/*
 * Lets the user pick a kind of mail account to add, then opens AccountEditActivity with "type" and
 * "server_type" extras that describe the choice. The list is a FolderBinding that holds
 * AccountTypeAdapter between two divider rows. A tap either starts the editor at once, using the
 * first server preset for that type, or first goes through a chooser dialog or the system account
 * picker. One shared dialog field tracks the dialog fragment being shown: each listener dismisses
 * it and clears the field, and after recreation restoreDialogListeners finds dialogs by tag and
 * reattaches listeners. Picking a Google account needs GET_ACCOUNTS, which is requested at
 * runtime; the answers arrive in onRequestPermissionsResult and onActivityResult.
 */
package com.pelvofen.mailapplib.fragment

import app.adapter.FolderBinding
import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.ListFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.DialogFragment
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.AccountEditActivity
import app.dialog.AccountPickerDialog
import app.dialog.ExchangeTypeDialog
import app.dialog.HostTypeDialog
import logging.Logger
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.util.Toaster
import java.util.Vector

class AccountTypeFragment : ListFragment() {
    /**
     * The dialog fragment this fragment is showing, or null. The show methods and
     * restoreDialogListeners set it, and the listener callbacks clear it.
     */
    private var dialog: DialogFragment? = null
    private var adapter: AccountTypeAdapter? = null

    /**
     * Composite list adapter. onCreate fills it in the order divider, account types, divider, then
     * installs it as the list adapter.
     */
    private val adapterManager = FolderBinding()
    /**
     * The listeners are kept in fields so the same instances can be passed to new dialogs and
     * reattached to dialogs restored by tag.
     */
    private val exchangeListener: ExchangeTypeDialog.Listener = ExchangeDialogListener()
    private val otherListener: HostTypeDialog.HostTypeListener = OtherDialogListener()
    private val hotmailListener: HostTypeDialog.HostTypeListener = HotmailDialogListener()
    /**
     * Handles the account picker dialog. A chosen name that contains '@' is passed on as the email
     * address; otherwise the editor opens with only type 1 and server type 1.
     */
    private val folderListener: AccountPickerDialog.AccountPickerListener = object : AccountPickerDialog.AccountPickerListener {
        override fun onCancelled(dialogFragment: DialogFragment) {
            dialogFragment?.dismiss()
            dialog = null
        }

        override fun onAccountChosen(dialogFragment: DialogFragment, account: String?) {
            val extras = Bundle()
            extras.putInt("type", 1)
            extras.putInt("server_type", 1)
            // A null or empty value, or one without '@', is left out of the extras, so the editor
            // gets no prefilled address.
            if (!TextUtils.isEmpty(account) && account != null && account.contains("@")) {
                extras.putString("email_address", account)
            }
            val act: Activity = requireActivity()
            Toaster.startActivity(act, AccountEditActivity::class.java, extras)
            dialogFragment?.dismiss()
            dialog = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation, dialogs restored by the fragment manager are found by tag and given this
        // instance's listeners, so their callbacks reach the new fragment.
        if (savedInstanceState != null) restoreDialogListeners()
        adapterManager.addView(ActivityIntents.RowViews.divider(requireActivity()), false)

        // The account type list comes from a static holder, and the !! throws if it is null.
        val accountTypeList = AlertUris.AccountProvider.AccountTypes.accountTypes!!
        adapter = AccountTypeAdapter(activity, accountTypeList)
        adapterManager.addAdapter(adapter)
        adapterManager.addView(ActivityIntents.RowViews.divider(requireActivity()), false)
        listAdapter = adapterManager
        setHasOptionsMenu(true)
    }

    /**
     * Checks all four tags in turn. If more than one dialog is found, each gets its listener, but
     * the dialog field ends up holding the last one found.
     */
    private fun restoreDialogListeners() {
        val fm = requireActivity().supportFragmentManager
        var frag: Fragment? = fm.findFragmentByTag("exchange_dialog_tag")
        if (frag != null) {
            dialog = frag as DialogFragment?
            (dialog as ExchangeTypeDialog).setListener(exchangeListener)
        }
        frag = fm.findFragmentByTag("other_dialog_tag")
        if (frag != null) {
            dialog = frag as DialogFragment?
            (dialog as HostTypeDialog).attachListener(otherListener)
        }
        frag = fm.findFragmentByTag("hotmail_dialog_tag")
        if (frag != null) {
            dialog = frag as DialogFragment?
            (dialog as HostTypeDialog).attachListener(hotmailListener)
        }
        frag = fm.findFragmentByTag("dialog_folder")
        if (frag != null) {
            dialog = frag as DialogFragment?
            (dialog as AccountPickerDialog).setListener(folderListener)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.i(TAG, "onCreateView()")
        // Inflated with no parent, so the XML root's layout params are not resolved against the
        // container.
        return inflater.inflate(R.layout.list, null)
    }

    override fun onDestroyView() {
        // Runs before the superclass call, so any open dialog gets dismissed while this fragment is
        // still attached.
        dismissDialog()
        super.onDestroyView()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // do nothing
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // do nothing
    }

    /**
     * The Up button finishes the host activity and does not pop the back stack.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finishActivity()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Handles the system account chooser. On success, the account name becomes the email address
     * if it contains '@'; on cancel a toast is shown. Other request codes and result codes are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_ACCOUNT_CHOOSER -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // On RESULT_OK, data is taken to be non-null, and the !! throws if it is
                        // not. The keys are AccountManager's standard account type and account
                        // name extras.
                        val account_type = data!!.getStringExtra("accountType")
                        println(account_type)
                        val formatted_email_address = data.getStringExtra("authAccount")
                        println(formatted_email_address)

                        // create account
                        val extras = Bundle()
                        extras.putInt("type", 1)
                        extras.putInt("server_type", 1)
                        if (!TextUtils.isEmpty(formatted_email_address) && formatted_email_address!!.contains("@")) {
                            extras.putString("email_address", formatted_email_address)
                        }
                        val act: Activity = requireActivity()
                        Toaster.startActivity(act, AccountEditActivity::class.java, extras)
                    }
                    Activity.RESULT_CANCELED -> Toast.makeText(activity, R.string.cancel, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_ACCOUNTS -> handlePermissionResult(grantResults)
        }
    }

    private fun handlePermissionResult(grantResults: IntArray) {
        // The platform returns an empty result array when the request is interrupted, so that case
        // is treated as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchAccountChooser()
        } else {
            Toaster.show(activity, getString(R.string.disabled), Toast.LENGTH_SHORT)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The host must be an AppCompatActivity with a support action bar; the cast or the !!
        // throws otherwise.
        val master: AppCompatActivity = requireActivity() as AppCompatActivity
        val actionBar = master.supportActionBar
        actionBar!!.setTitle(R.string.select_account_type)
        listView.setSelector(android.R.color.transparent)
    }

    /**
     * Maps the tapped row to an account type id and falls back to 1 when no item is found. Ids 0,
     * 1, 5 and 7 open a dialog or the account picker and return. Ids 2, 3, 4, 6, 8 and 9 fall
     * through to open the editor at once, as does any other id after it is logged.
     */
    override fun onListItemClick(listView: ListView, view: View, position: Int, id: Long) {
        val accountType = view.tag as Int
        val accountItem = adapter!!.getItem(accountType) as AlertUris.AccountProvider.AccountTypeItem?
        val accountTypeId = accountItem?.typeId ?: 1

        when (accountTypeId) {
            0 -> {
                Log.d(TAG, "show exchange dialog")
                showExchangeDialog()
                return
            }
            1 -> {
                checkAccountsPermission()
                return
            }
            2, 3, 4, 6, 8, 9 -> { }
            5 -> {
                showHotmailDialog()
                return
            }
            7 -> {
                showOtherDialog()
                return
            }
            else -> {
                Logger.log(TAG, "Unsupported account option: $accountType")
            }
        }

        // Example: an item with typeId 3 starts the editor with type 3 and, as server_type, the
        // first preset key for 3.
        val serverType = AlertUris.AccountProvider.EmailServerPresets.getFirstPresetKey(accountTypeId)
        val extras = Bundle()
        extras.putInt("type", accountTypeId)
        extras.putInt("server_type", serverType)
        val act: Activity = requireActivity()
        Toaster.startActivity(act, AccountEditActivity::class.java, extras)
    }

    /**
     * Opens the chooser at once if GET_ACCOUNTS is already granted; otherwise it first asks for
     * the permission.
     */
    private fun checkAccountsPermission() {
        val ctx: Context = requireActivity()
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            launchAccountChooser()
        } else {
            // The answer arrives in onRequestPermissionsResult under PERMISSION_ACCOUNTS, where
            // handlePermissionResult retries the chooser or shows a toast.
            requestPermissions(arrayOf(Manifest.permission.GET_ACCOUNTS), PERMISSION_ACCOUNTS)
        }
    }

    private fun launchAccountChooser() {
        // Limits the platform chooser to Google accounts. The true flag makes it prompt even when
        // only one account exists.
        val intent = AccountManager.newChooseAccountIntent(null, null, arrayOf<String>("com.google"), true, null, null, null, null)
        try {
            startActivityForResult(intent, REQUEST_ACCOUNT_CHOOSER)
        } catch (anfe: ActivityNotFoundException) {
            // fall-back
            val extras = Bundle()
            // When no activity can handle the chooser, the editor opens as for type 1 with no
            // prefilled address.
            extras.putInt("type", 1)
            extras.putInt("server_type", 1)
            val act: Activity = requireActivity()
            Toaster.startActivity(act, AccountEditActivity::class.java, extras)
        }
    }

    private fun finishActivity() {
        requireActivity().finish()
    }

    private fun dismissDialog() {
        if (dialog != null) {
            try {
                // Exceptions from dismiss are printed and swallowed, so teardown keeps going. The
                // field is not cleared here.
                dialog!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun showExchangeDialog() {
        // Dismisses any earlier dialog first so only one shows; the new dialog then replaces the
        // field.
        dismissDialog()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        dialog = ExchangeTypeDialog.factory.create(exchangeListener)
        if (dialog != null) {
            try {
                // This tag must match the one searched in restoreDialogListeners, or the listener
                // is not reattached after recreation.
                dialog!!.show(ft, "exchange_dialog_tag")
            } catch (e: Exception) {
                // A failed show is only logged, and the field still refers to the dialog that was
                // created.
                Log.e(TAG, e.toString())
            }
        }
    }

    private fun showOtherDialog() {
        dismissDialog()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        dialog = HostTypeDialog.FACTORY.create(otherListener)
        if (dialog != null) {
            try {
                // Tag matched by restoreDialogListeners, which attaches otherListener to it.
                dialog!!.show(ft, "other_dialog_tag")
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    private fun showHotmailDialog() {
        dismissDialog()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        dialog = HostTypeDialog.FACTORY.create(hotmailListener)
        if (dialog != null) {
            try {
                // Tag matched by restoreDialogListeners, which attaches hotmailListener to it.
                dialog!!.show(ft, "hotmail_dialog_tag")
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Row adapter for the account types. The context is forced non-null, so a detached fragment
     * throws here.
     */
    inner class AccountTypeAdapter(context: Context?, v: Vector<AlertUris.AccountProvider.AccountTypeItem>) : ArrayAdapter<AlertUris.AccountProvider.AccountTypeItem>(context!!, 0, v) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.row_text_icon, null)
            }
            val scale = requireActivity().resources.displayMetrics.density
            // Converts 10dp to pixels by adding 0.5 and truncating. At density 2.625, 26.25 + 0.5
            // = 26.75 gives 26; at density 1.5, 15 + 0.5 = 15.5 gives 15.
            val pixels = (10.toFloat() * scale + 0.5f).toInt()
            view!!.setPadding(pixels, 0, 0, 0)
            val item = getItem(position) as AlertUris.AccountProvider.AccountTypeItem?
            if (item != null) {
                val text = view.findViewById<TextView>(R.id.txt)
                text.setText(item.labelRes)
                val image = view.findViewById<ImageView>(R.id.img_icon)
                image.setImageResource(item.iconRes)
                image.visibility = View.VISIBLE
            }
            // Stores the adapter position so onListItemClick can look the item up without adjusting for
            // headers.
            view.tag = position
            return view
        }
    }

    companion object {
        private val TAG = AccountTypeFragment::class.java.name
        /**
         * Distinct codes only route results between onActivityResult and onRequestPermissionsResult.
         */
        private const val REQUEST_ACCOUNT_CHOOSER = 32
        private const val PERMISSION_ACCOUNTS = 128
    }

    /**
     * On selection, opens the editor with type 0 and the server type chosen in the dialog.
     */
    private inner class ExchangeDialogListener : ExchangeTypeDialog.Listener {
        override fun onCancel(dialogFragment: DialogFragment?) {
            dialogFragment?.dismiss()
            dialog = null
        }

        override fun onSelected(dialogFragment: DialogFragment?, serverType: Int) {
            val extras = Bundle()
            extras.putInt("type", 0)
            extras.putInt("server_type", serverType)
            val act: Activity = requireActivity()
            Toaster.startActivity(act, AccountEditActivity::class.java, extras)
            dialogFragment?.dismiss()
            dialog = null
        }
    }

    private inner class OtherDialogListener : HostTypeDialog.HostTypeListener {
        override fun onCancel(dialogFragment: DialogFragment?) {
            dialogFragment?.dismiss()
            dialog = null
        }

        /**
         * Opens the editor with type 7 and the chosen server type, except in the case checked
         * below.
         */
        override fun onSelect(dialogFragment: DialogFragment?, serverType: Int) {
            val extras = Bundle()
            extras.putInt("type", 7)
            extras.putInt("server_type", serverType)

            // For one specific package name, server type 2 shows a warning whose OK button
            // continues to the editor. In that branch the chooser is not dismissed here, and the
            // field is cleared only when OK is pressed.
            if (requireActivity().packageName == "com.pelnozo.emailspamfilter" && serverType == 2) {
                showSpamNotSupportedDialog(requireActivity(), getString(R.string.title_pop_spam_not_supported),
                        getString(R.string.message_pop_spam_not_supported), extras)
            } else {
                val act: Activity = requireActivity()
                Toaster.startActivity(act, AccountEditActivity::class.java, extras)
                dialogFragment?.dismiss()
                dialog = null
            }
        }

        /**
         * Builds and shows an alert whose OK button opens the editor with the given extras. The
         * local dialog shadows the fragment field, and the caller ignores the returned value.
         */
        fun showSpamNotSupportedDialog(activity: Activity, title: String, message: String, extras: Bundle): AlertDialog {
            val dialog = AlertDialog.Builder(activity).create()
            dialog.setTitle(title)
            dialog.setMessage(message)
            val okayText = activity.getString(android.R.string.ok)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, okayText) { di, _ ->
                launchEditorAndDismiss(extras, di)
            }
            dialog.show()
            return dialog
        }

        private fun launchEditorAndDismiss(extras: Bundle, dialog: DialogInterface) {
            val act: Activity = requireActivity()
            Toaster.startActivity(act, AccountEditActivity::class.java, extras)
            dialog.dismiss()
            // Qualified because the parameter named dialog hides the fragment's field.
            this@AccountTypeFragment.dialog = null
        }
    }

    private inner class HotmailDialogListener : HostTypeDialog.HostTypeListener {
        override fun onCancel(dialogFragment: DialogFragment?) {
            dialogFragment?.dismiss()
            dialog = null
        }

        /**
         * Same flow as OtherDialogListener, but with type 5.
         */
        override fun onSelect(dialogFragment: DialogFragment?, serverType: Int) {
            val extras = Bundle()
            extras.putInt("type", 5)
            extras.putInt("server_type", serverType)

            // Here the warning only informs: the editor does not open, and the chooser is
            // dismissed in both branches.
            if (requireActivity().packageName == "com.pelnozo.emailspamfilter" && serverType == 2) {
                ActivityIntents.showWarning(requireActivity(), getString(R.string.title_pop_spam_not_supported),
                        getString(R.string.message_pop_spam_not_supported))
            } else {
                val act: Activity = requireActivity()
                Toaster.startActivity(act, AccountEditActivity::class.java, extras)
            }
            dialogFragment?.dismiss()
            dialog = null
        }
    }
}
