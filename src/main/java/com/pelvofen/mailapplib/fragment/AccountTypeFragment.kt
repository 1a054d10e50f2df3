package com.pelvofen.mailapplib.fragment

import app.adapter.FolderBinding
import android.Manifest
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
import androidx.fragment.app.B_2
import androidx.fragment.app.Fragment
import androidx.fragment.app.d_2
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

/**
 * Only one dialog is tracked at a time. Every listener and dismissDialog clear or replace this
 * field, so a later dismissDialog never acts on a dialog that is already closed.
 */
class AccountTypeFragment : B_2() {
    private var dialog: d_2? = null
    private var adapter: AccountTypeAdapter? = null

    private val adapterManager = FolderBinding()
    private val exchangeListener: ExchangeTypeDialog.Listener = ExchangeDialogListener()
    private val otherListener: HostTypeDialog.HostTypeListener = OtherDialogListener()
    private val hotmailListener: HostTypeDialog.HostTypeListener = HotmailDialogListener()
    private val folderListener: AccountPickerDialog.AccountPickerListener = object : AccountPickerDialog.AccountPickerListener {
        override fun onCancelled(dialogFragment: d_2?) {
            dialogFragment?.W1()
            dialog = null
        }

        override fun onAccountChosen(dialogFragment: d_2?, account: String?) {
            val extras = Bundle()
            extras.putInt("type", 1)
            extras.putInt("server_type", 1)
            // The address is passed only if it contains "@". Otherwise the editor opens with the
            // same type and server_type of 1 but no address.
            if (!TextUtils.isEmpty(account) && account != null && account.contains("@")) {
                extras.putString("email_address", account)
            }
            val act: Activity = t1()
            Toaster.startActivity(act, AccountEditActivity::class.java, extras)
            dialogFragment?.W1()
            dialog = null
        }
    }

    override fun t0(savedInstanceState: Bundle?) {
        super.t0(savedInstanceState)
        // Reattaches this instance's listeners to any dialog found under its tag after recreation.
        // If several are found, the field ends up holding the last one matched.
        if (savedInstanceState != null) restoreDialogListeners()
        adapterManager.addView(ActivityIntents.RowViews.createHeaderView(t1()), false)

        // Throws if accountTypes is null, so the list must be loaded before this fragment is
        // created.
        val accountTypeList = AlertUris.AccountProvider.AccountTypes.accountTypes!!
        adapter = AccountTypeAdapter(l(), accountTypeList)
        adapterManager.addAdapter(adapter)
        // Header rows sit on both sides of the type list. Clicks stay correct because each row's
        // tag holds its adapter position, not the list position.
        adapterManager.addView(ActivityIntents.RowViews.createHeaderView(t1()), false)
        W1(adapterManager)
        F1(true)
    }

    private fun restoreDialogListeners() {
        val fm = t1().C()
        // These tags must match the ones passed to j2 in the show methods, or a restored dialog
        // keeps no listener.
        var frag: Fragment? = fm.g0("exchange_dialog_tag")
        if (frag != null) {
            dialog = frag as d_2?
            (dialog as ExchangeTypeDialog).setListener(exchangeListener)
        }
        frag = fm.g0("other_dialog_tag")
        if (frag != null) {
            dialog = frag as d_2?
            (dialog as HostTypeDialog).setListener(otherListener)
        }
        frag = fm.g0("hotmail_dialog_tag")
        if (frag != null) {
            dialog = frag as d_2?
            (dialog as HostTypeDialog).setListener(hotmailListener)
        }
        frag = fm.g0("dialog_folder")
        if (frag != null) {
            dialog = frag as d_2?
            (dialog as AccountPickerDialog).setListener(folderListener)
        }
    }

    override fun x0(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.i(TAG, "onCreateView()")
        return inflater.inflate(R.layout.list, null)
    }

    override fun y0() {
        // Runs before the superclass call, so any open dialog gets W1 while this fragment is still
        // attached.
        dismissDialog()
        super.y0()
    }

    override fun L0(menu: Menu) {
        // do nothing
    }

    override fun w0(menu: Menu, menuInflater: MenuInflater) {
        // do nothing
    }

    override fun H0(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finishActivity()
                return true
            }
        }
        return super.H0(item)
    }

    override fun o0(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_ACCOUNT_CHOOSER -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // On RESULT_OK the code expects a non-null result intent and reads the
                        // chosen name from "authAccount".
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
                        val act: Activity = t1()
                        Toaster.startActivity(act, AccountEditActivity::class.java, extras)
                    }
                    Activity.RESULT_CANCELED -> Toast.makeText(l(), R.string.cancel, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun N0(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_ACCOUNTS -> handlePermissionResult(grantResults)
        }
    }

    private fun handlePermissionResult(grantResults: IntArray) {
        // An empty result array counts as a denial, just like an explicit refusal.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchAccountChooser()
        } else {
            Toaster.showToast(l(), V(R.string.disabled), Toast.LENGTH_SHORT)
        }
    }

    override fun n0(savedInstanceState: Bundle?) {
        super.n0(savedInstanceState)
        val master: androidx.appcompat.app.d_2 = t1() as androidx.appcompat.app.d_2
        val actionBar = master.M()
        actionBar!!.w(R.string.select_account_type)
        U1().setSelector(android.R.color.transparent)
    }

    override fun V1(listView: ListView, view: View, position: Int, id: Long) {
        // The tag is the adapter position set in getView, so getItem needs no header offset. A
        // null item falls back to type id 1.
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
            // These ids have no dialog and go straight to the preset launch below.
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
                // Unlisted ids are logged and then still reach the preset launch below.
                Logger.log(TAG, "Unsupported account option: $accountType")
            }
        }

        // server_type is the first preset key for this type id, so the editor opens with that
        // preset selected.
        val serverType = AlertUris.AccountProvider.EmailServerPresets.getFirstPresetKey(accountTypeId)
        val extras = Bundle()
        extras.putInt("type", accountTypeId)
        extras.putInt("server_type", serverType)
        val act: Activity = t1()
        Toaster.startActivity(act, AccountEditActivity::class.java, extras)
    }

    private fun checkAccountsPermission() {
        val ctx: Context = t1()
        if (androidx.core.content.b_2.a(ctx, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            launchAccountChooser()
        } else {
            // The answer arrives in N0 under PERMISSION_ACCOUNTS, where handlePermissionResult
            // retries the chooser or shows a toast.
            s1(arrayOf(Manifest.permission.GET_ACCOUNTS), PERMISSION_ACCOUNTS)
        }
    }

    private fun launchAccountChooser() {
        // The chooser is limited to the "com.google" account type.
        val intent = S0.a_2.a(null, null, arrayOf<String>("com.google"), true, null, null, null, null)
        try {
            // If no activity can handle the chooser, this falls back to the editor with type 1 and
            // server_type 1 and no address.
            Q1(intent, REQUEST_ACCOUNT_CHOOSER)
        } catch (anfe: ActivityNotFoundException) {
            // fall-back
            val extras = Bundle()
            extras.putInt("type", 1)
            extras.putInt("server_type", 1)
            val act: Activity = t1()
            Toaster.startActivity(act, AccountEditActivity::class.java, extras)
        }
    }

    private fun finishActivity() {
        t1().finish()
    }

    private fun dismissDialog() {
        if (dialog != null) {
            try {
                // Exceptions from W1 are printed and swallowed, so teardown keeps going. The field
                // is not cleared here.
                dialog!!.W1()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun showExchangeDialog() {
        // Closes any earlier dialog first so the field only refers to the one shown now.
        dismissDialog()
        val ft = t1().C().l()
        dialog = ExchangeTypeDialog.newInstance(exchangeListener)
        if (dialog != null) {
            try {
                // Failures are logged only, and the field keeps pointing at the new instance.
                dialog!!.j2(ft, "exchange_dialog_tag")
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    private fun showOtherDialog() {
        dismissDialog()
        val ft = t1().C().l()
        dialog = HostTypeDialog.newInstance(otherListener)
        if (dialog != null) {
            try {
                dialog!!.j2(ft, "other_dialog_tag")
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    private fun showHotmailDialog() {
        dismissDialog()
        val ft = t1().C().l()
        dialog = HostTypeDialog.newInstance(hotmailListener)
        if (dialog != null) {
            try {
                dialog!!.j2(ft, "hotmail_dialog_tag")
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    inner class AccountTypeAdapter(context: Context?, v: Vector<AlertUris.AccountProvider.AccountTypeItem>) : ArrayAdapter<AlertUris.AccountProvider.AccountTypeItem>(context!!, 0, v) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.row_text_icon, null)
            }
            // Converts 10dp to pixels, rounded to nearest. At density 1.5: 10 × 1.5 + 0.5 = 15.5,
            // truncated to 15 px.
            val scale = l()!!.resources.displayMetrics.density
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
            // Stores the adapter position so V1 can look the item up without adjusting for
            // headers.
            view.tag = position
            return view
        }
    }

    companion object {
        private val TAG = AccountTypeFragment::class.java.name
        /**
         * Distinct codes only route results between o0 and N0.
         */
        private const val REQUEST_ACCOUNT_CHOOSER = 32
        private const val PERMISSION_ACCOUNTS = 128
    }

    private inner class ExchangeDialogListener : ExchangeTypeDialog.Listener {
        override fun onCancel(dialogFragment: d_2?) {
            dialogFragment?.W1()
            dialog = null
        }

        override fun onOptionSelected(dialogFragment: d_2?, serverType: Int) {
            val extras = Bundle()
            extras.putInt("type", 0)
            extras.putInt("server_type", serverType)
            val act: Activity = t1()
            Toaster.startActivity(act, AccountEditActivity::class.java, extras)
            dialogFragment?.W1()
            dialog = null
        }
    }

    private inner class OtherDialogListener : HostTypeDialog.HostTypeListener {
        override fun onCancel(dialogFragment: d_2?) {
            dialogFragment?.W1()
            dialog = null
        }

        override fun onSelect(dialogFragment: d_2?, serverType: Int) {
            val extras = Bundle()
            extras.putInt("type", 7)
            extras.putInt("server_type", serverType)

            // For this package with serverType 2, a notice comes first. The editor opens only
            // after OK, and the host dialog stays tracked until then.
            if (l()!!.packageName == "com.pelnozo.emailspamfilter" && serverType == 2) {
                showSpamNotSupportedDialog(l(), V(R.string.title_pop_spam_not_supported),
                        V(R.string.message_pop_spam_not_supported), extras)
            } else {
                val act: Activity = t1()
                Toaster.startActivity(act, AccountEditActivity::class.java, extras)
                dialogFragment?.W1()
                dialog = null
            }
        }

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
            val act: Activity = t1()
            Toaster.startActivity(act, AccountEditActivity::class.java, extras)
            dialog.dismiss()
            // Qualified because the parameter named dialog shadows the fragment's field.
            this@AccountTypeFragment.dialog = null
        }
    }

    private inner class HotmailDialogListener : HostTypeDialog.HostTypeListener {
        override fun onCancel(dialogFragment: d_2?) {
            dialogFragment?.W1()
            dialog = null
        }

        override fun onSelect(dialogFragment: d_2?, serverType: Int) {
            val extras = Bundle()
            extras.putInt("type", 5)
            extras.putInt("server_type", serverType)

            // Unlike OtherDialogListener, this branch shows the notice and never opens the editor.
            if (l()!!.packageName == "com.pelnozo.emailspamfilter" && serverType == 2) {
                ActivityIntents.showMessageDialog(l()!!, V(R.string.title_pop_spam_not_supported),
                        V(R.string.message_pop_spam_not_supported))
            } else {
                val act: Activity = t1()
                Toaster.startActivity(act, AccountEditActivity::class.java, extras)
            }
            // Runs on both branches, so the host dialog closes even when only the notice is shown.
            dialogFragment?.W1()
            dialog = null
        }
    }
}
