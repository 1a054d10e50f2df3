/*
 * Lets the user reply to or forward a stored notification by email, either sending it in the app
 * or handing the fields to an email app. onCreate reads the command, notification id, account id
 * and prefilled addresses from the arguments. onCreateView uses those values to build To and Cc
 * token fields over one shared contact adapter, then starts a cursor loader for the notification
 * row. When the row arrives, onLoadFinished decrypts its title and contents into the subject and
 * quoted-original fields. The send menu item runs SendMailTask with an HTML body, while the
 * switch-to-app button passes a plain-text body to an external email app.
 */
package app.settings

import android.app.ProgressDialog
import android.content.Context
import android.database.Cursor
import android.os.AsyncTask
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
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.loader.app.LoaderManager
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.backup.MailApp
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.emaileditor.ContactsCompletionView
import com.tokenautocomplete.FilteredArrayAdapter
import com.tokenautocomplete.TokenCompleteTextView
import model.Contact
import app.alert.AlertManager
import crypto.Crypto
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import logging.Logger
import app.util.Toaster
import java.util.ArrayList
import java.util.Locale
import java.util.Objects

/** Lets the user compose an email about a stored notification and send it or pass it on to an email app. */
class EmailComposeFragment : Fragment(), TokenCompleteTextView.TokenListener<Contact>, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Chooses the subject prefix and the attach default: 2 gives "Fwd:" and pre-checks the attach
     * box on a fresh start, 0 or 1 give "Re:", and any other value leaves the subject unprefixed.
     */
    private var cmd = 0
    /**
     * Non-null only when the fragment is recreated from saved state, so the forward default is not
     * re-applied over the user's own checkbox choice.
     */
    private var savedBundle: Bundle? = null

    private var toView: ContactsCompletionView? = null
    private var ccView: ContactsCompletionView? = null
    private var subjectEdit: EditText? = null
    private var bodyEdit: EditText? = null
    private var originalBodyEdit: EditText? = null
    private var attachBodyCheck: CheckBox? = null
    private var adapter: ArrayAdapter<Contact>? = null
    private var sendTask: SendMailTask? = null
    /**
     * Stays -1 when the argument is missing, and this value is both the loader's _id selection
     * argument and the id passed to sendEmail.
     */
    private var notificationInfoId = -1
    private var accountId = -1
    /**
     * May become null if the argument holds a null array, so addTokens returns early on null.
     */
    private var toAddresses: Array<String>? = emptyArray()
    private var ccAddresses: Array<String>? = emptyArray()

    // Command 2 forwards, commands 0 and 1 reply
    private fun prefixSubject(subject: String): String {
        // For example, "Alarm" with cmd 2 becomes "Fwd: Alarm", and with cmd 1 it becomes "Re:
        // Alarm".
        var subject = subject
        if (cmd == 2) {
            subject = "Fwd: $subject"
        } else if (cmd == 0 || cmd == 1) {
            subject = "Re: $subject"
        }
        return subject
    }

    /**
     * For example, "a\nb" becomes "&gt;a<BR>&gt;b", so every original line is quoted.
     */
    private fun quoteBodyHtml(body: String): String {
        // The original is HTML-encoded before the newline replacement, so markup in it is escaped
        // while the inserted <BR> tags stay live.
        return ("&gt;" + TextUtils.htmlEncode(body)).replace("\n", "<BR>&gt;")
    }

    private fun quoteBodyText(body: String): String {
        // Plain-text counterpart of quoteBodyHtml: "a\nb" becomes ">a\n>b".
        return (">" + body).replace("\n", "\n>")
    }

    /**
     * Copies each token's email into the array slot matching its token index; with zero tokens it
     * returns an empty array rather than null.
     */
    private fun getAddresses(contactView: ContactsCompletionView?): Array<String?>? {
        val objects = contactView!!.objects
        val size = objects?.size
        if (size != null && size <= 0) {
            return emptyArray()
        } else {
            val addresses = size?.let { arrayOfNulls<String>(it) }
            contactView.objects?.withIndex()!!.forEach { (i, x) -> addresses?.set(
                i,
                (x as Contact).email
            ) }
            return addresses
        }
    }

    /**
     * For example, with body "Hi", original "x" and the box checked, HTML gives "Hi<BR><BR>&gt;x"
     * and text gives "Hi\n\n>x"; with the box unchecked only the user's own text is returned.
     */
    private fun buildBody(isHtml: Boolean): String {
        var body = bodyEdit!!.text.toString()
        if (isHtml) {
            body = body.replace("\n", "<BR>")
        }
        // The original notification text is appended only while the checkbox is checked, whatever
        // its visibility.
        if (attachBodyCheck!!.isChecked) {
            val origBody = originalBodyEdit!!.text.toString()
            body = if (isHtml) {
                body + "<BR><BR>" + quoteBodyHtml(origBody)
            } else {
                body + "\n\n" + quoteBodyText(origBody)
            }
        }
        return body
    }

    private fun sendMail() {
        // Gather to and CC addresses
        val toList = ArrayList<String>()
        // A missing token view yields an empty list instead of failing, so a send can proceed with
        // no Cc.
        toView?.objects?.forEach {
            Log.i(TAG, (it as Contact).email)
            toList.add(it.email)
        }
        val ccList = ArrayList<String>()
        ccView?.objects?.forEach {
            Log.i(TAG, (it as Contact).email)
            ccList.add(it.email)
        }
        val subject = subjectEdit!!.text.toString()
        Log.i(TAG, subject)
        // The in-app send path always uses the HTML form of the body.
        val body = buildBody(true)

        // While a task reference exists and is not cancelled, a repeated tap does nothing;
        // onPostExecute clears the reference, allowing a retry after a failure.
        if (sendTask != null && !sendTask!!.isCancelled) {
            // An email send is already in progress
            return
        }
        sendTask = SendMailTask(activity, toList, ccList, subject, body)
        sendTask!!.execute()
    }

    /**
     * Runs in three steps: onPreExecute shows a progress dialog on the UI thread, doInBackground
     * stores sendEmail's boolean result in sent, and onPostExecute reports it.
     */
    private inner class SendMailTask(private val context: Context?, private val toList: List<String>, private val ccList: List<String>, private val subject: String, private val body: String) :
        AsyncTask<Void?, Void?, Void?>() {

        private var sent = false
        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: Void?): Void? { //no ui thread!
            // The account id goes over as a string, and the notification id links the mail to its
            // stored notification.
            sent = ActivityIntents.sendEmail(context!!, null, accountId.toString(), toList, ccList, subject, body, notificationInfoId)
            return null
        }

        override fun onPreExecute() {
            progressDialog = ProgressDialog(activity)
            progressDialog!!.setMessage("Sending")
            progressDialog!!.show()
        }

        override fun onPostExecute(result: Void?) {
            val hostActivity = activity
            // When the host activity is missing or already finishing, all post-send work is skipped,
            // including the toast and the dialog dismissal.
            if (hostActivity == null || hostActivity.isFinishing) return
            progressDialog!!.dismiss()
            // Success toasts and finishes the host activity; failure keeps the screen open with
            // its fields so the user can try again.
            if (sent) {
                Toaster.show(context, getString(R.string.sent), Toast.LENGTH_SHORT)
                activity!!.finish()
            } else {
                Toaster.show(context, getString(R.string.failed), Toast.LENGTH_SHORT)
            }
            sendTask = null
        }
    }

    /**
     * Each prefilled address becomes a Contact whose name and email are both the address, and it
     * is also added to the shared adapter so it shows in suggestions for both fields.
     */
    private fun addTokens(contactView: ContactsCompletionView?, addresses: Array<String>?) {
        if (addresses == null) return
        for (address in addresses) {
            val contact = Contact(address, address)
            adapter!!.add(contact)
            contactView!!.addObject(contact)
        }
    }

    /**
     * Only the To field's tokens are logged, even when the token change happened in the Cc field.
     */
    private fun logTokens() {
        val tokens = StringBuilder("Current tokens:\n")
        toView?.objects?.forEach {
            tokens.append(it.toString())
            tokens.append("\n")
        }
        Log.d(TAG, "updateTokenConfirmation: $tokens")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return when (id) {
            R.id.menu_send -> {
                sendMail()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
    }

    /**
     * This listener is registered on both token fields.
     */
    override fun onTokenAdded(token: Contact) {
        logTokens()
    }

    override fun onTokenRemoved(token: Contact) {
        logTokens()
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
    }

    /**
     * Only the first row is used; an empty or null cursor, or a different loader id, leaves every
     * field untouched.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, notificationData: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        if (    loader.id == LOADER_ID &&
            notificationData != null &&
            notificationData.count != 0) {
            notificationData.moveToFirst()

            // If this is a forward, default to attaching body
            try {
                if (savedBundle == null) {
                    if (cmd == 2) {
                        attachBodyCheck!!.isChecked = true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Title
            val encTitle = notificationData.getString(notificationData.getColumnIndex("data4"))
            try {
                subjectEdit!!.setText(prefixSubject(Crypto.decrypt(requireActivity(), AlertManager.TEXT_KEY, encTitle)))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Contents
            val encContents = notificationData.getString(notificationData.getColumnIndex("data3"))
            try {
                originalBodyEdit!!.setText(Crypto.decrypt(requireActivity(), AlertManager.TEXT_KEY, encContents))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds a query on the notification table for the single row whose _id equals
     * notificationInfoId.
     */
    override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        var loader: CursorLoader? = null

        if (i == LOADER_ID) {
            loader = CursorLoader(requireActivity(), AlertUris.notificationTableUri, null, "_id=?", arrayOf(notificationInfoId.toString()), null)
        }
        return loader!!
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        // Initialize actionbar
        val actionBar = (requireActivity() as AppCompatActivity).supportActionBar
        actionBar!!.setTitle(R.string.simple_email_composer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedBundle = savedInstanceState
        val args = arguments
        if (args != null) {
            cmd = args.getInt("cmd")
            notificationInfoId = args.getInt("notification_info_id", -1)
            accountId = args.getInt("accountId", -1)
            if (args.containsKey("to")) {
                toAddresses = args.getStringArray("to")
            }
            if (args.containsKey("cc")) {
                ccAddresses = args.getStringArray("cc")
            }
        } else {
            Logger.warn(TAG, "Email composer called with no arguments")
        }

        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_email_compose, menu)
    }
    override fun onCreateView(
        inflater: LayoutInflater, group: ViewGroup?,
        bundle: Bundle?
    ): View {
        Log.i(TAG, "onCreateView()")
        // Contacts come from MailApp.accessoryManager right after a refresh, and one adapter
        // instance serves both token fields.
        val rootView = inflater.inflate(R.layout.fragment_email_compose, null)

        // Populate list of autocomplete contacts
        val accessoryManager = MailApp.accessoryManager
        accessoryManager.refresh()
        val values = accessoryManager.getContacts()
        adapter = ContactAdapter(values, activity, R.layout.person_layout)

        // Initialize to field
        toView = rootView.findViewById(R.id.edt_to)
        toView?.setAdapter(adapter)
        toView?.setTokenListener(this)
        toView?.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select)
        toView?.setPrefix("To: ")
        addTokens(toView, toAddresses)

        // Initialize CC field
        ccView = rootView.findViewById(R.id.edt_cc)
        ccView?.setAdapter(adapter)
        ccView?.setTokenListener(this)
        ccView?.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select)
        ccView?.setPrefix("Cc: ")
        addTokens(ccView, ccAddresses)

        // Initialize subject and body
        subjectEdit = rootView.findViewById(R.id.edt_subject)
        bodyEdit = rootView.findViewById(R.id.edt_body)
        originalBodyEdit = rootView.findViewById(R.id.edt_original_body)
        attachBodyCheck = rootView.findViewById(R.id.chk_attach_body)
        // Because this listener is registered before the loader finishes, the forward default set
        // in onLoadFinished also makes the original body visible.
        attachBodyCheck?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                originalBodyEdit?.visibility = View.VISIBLE
            } else {
                originalBodyEdit?.visibility = View.GONE
            }
        }

        // Initialize close button
        rootView.findViewById<Button>(R.id.btn_close).setOnClickListener { v ->
            Logger.info(TAG, "Email Viewer: Closing email viewer")
            requireActivity().finish()
        }

        // Initialize send via app button
        rootView.findViewById<Button>(R.id.btn_switch_to_app).setOnClickListener {
            // Uses the plain-text body because the fields go to an external email app, then
            // finishes this activity.
            var to: Array<String?>? = null
            var cc: Array<String?>? = null
            var subject: String? = null
            var body: String? = null
            to = getAddresses(toView)
            cc = getAddresses(ccView)
            subject = subjectEdit?.text.toString()
            body = buildBody(false)
            ActivityIntents.startEmailAppWithPrefilledFields(requireActivity(), to, cc, subject, body)
            requireActivity().finish()
        }

        // Prepare the loader.
        val loaderManager = LoaderManager.getInstance(requireActivity())
        loaderManager.initLoader(LOADER_ID, null, this)

        return rootView
    }

    /**
     * Only logs when a send is still pending; the task itself is not cancelled here.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (sendTask != null) {
            if (!sendTask!!.isCancelled) {
                Logger.error(TAG, "Exiting activity before send mail task complete")
            }
        }
    }

    /**
     * Filters suggestions by a case-insensitive substring match on name or email in the default
     * locale; a null constraint keeps no contact.
     */
    internal class ContactAdapter(values: List<Contact>?, context: FragmentActivity?, layoutToUse: Int) : FilteredArrayAdapter<Contact>(context, layoutToUse, values) {
        override fun keepObject(contact: Contact, constraint: String?): Boolean {
            val c = constraint?.lowercase(Locale.getDefault())
            if (c != null && (contact.name.lowercase(Locale.getDefault())).contains(c)) {
                return true
            }
            if (c != null && (contact.email.lowercase(Locale.getDefault())).contains(c)) {
                return true
            }
            return false
        }

        /**
         * Reuses convertView when given and inflates person_layout only otherwise, then fills name
         * and email for non-null items.
         */
        override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                Objects.requireNonNull(inflater)
                view = inflater.inflate(R.layout.person_layout, parent, false)
            }
            val item = getItem(i)
            if (item != null) {
                (view!!.findViewById<View>(R.id.name) as TextView).text = item.name
                (view.findViewById<View>(R.id.email) as TextView).text = item.email
            }
            return view!!
        }
    }

    companion object {
        private val TAG = EmailComposeFragment::class.java.name
        /**
         * Derived from the class name's hash, so every instance uses the same id and initLoader
         * finds the existing loader after recreation.
         */
        private val LOADER_ID = EmailComposeFragment::class.java.getName().hashCode()
    }
}
