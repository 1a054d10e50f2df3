/*
 * Lists the email addresses of visible contacts in a RecyclerView, loading them on a background
 * AsyncTask and filtering them by the text typed into the action-bar search view. When the
 * activity is created, the fragment binds the activity's fab to open the contacts app. It then
 * either starts the load at once or first requests contact permissions with code 1000, loading on
 * grant and finishing the activity on denial. Each load and each search change creates a new
 * LoadEmailsTask, which queries contacts, sorts the addresses and replaces the adapter of the
 * shared recyclerView. WhitelistSearchListener reaches that view through getRecyclerView.
 */
package app.alerts

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnozo.emailspamfilter.R
import com.pelnozo.emailspamfilter.activity.WhitelistActivity
import model.WhitelistItem
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Locale

class WhitelistFragment2 : Fragment() {

    interface Callback {
    }

    private fun launchContactsApp() {
        // Opens the device's contacts app through the app-category launcher intent; the fab builds
        // the same intent.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CONTACTS)
        startActivity(intent)
    }

    private fun closeActivity() {
        requireActivity().finish()
    }

    /**
     * Assigned in onCreateView only when the inflated root is a RecyclerView; load tasks and the
     * search listener receive this reference.
     */
    private var recyclerView: RecyclerView? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's menu, including the search action, would not be
        // created.
        setHasOptionsMenu(true)
        if (arguments != null) {
            // getInt returns 0 when the key is absent, and onCreateView treats 0 the same as 1.
            columnCount = requireArguments().getInt(COLUMN_COUNT_KEY)
        }
    }

    private var columnCount = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val inflater2 = inflater.inflate(R.layout.fragment_item_list, container, false)

        // Set up the list
        if (inflater2 is RecyclerView) {
            val context = inflater2.context
            val listView = inflater2
            recyclerView = listView
            // A value of 0 or 1 gives a single-column list; 3, for example, gives a grid of three
            // columns.
            if (columnCount <= 1) {
                listView.layoutManager = LinearLayoutManager(context)
            } else {
                listView.layoutManager = GridLayoutManager(context, columnCount)
            }
            val divider = DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL)
            // Replaces the divider's default drawable with the app's green shape.
            divider.setDrawable(requireContext().resources.getDrawable(R.drawable.shape_green))
            recyclerView!!.addItemDecoration(divider)
        }
        return inflater2
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_add -> {
                launchContactsApp()
                return true
            }
            android.R.id.home -> {
                closeActivity()
                return true
            }
        }
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu) {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Matches the request code passed to requestPermissions in onActivityCreated.
        if (requestCode == 1000) {
            // Only the first result is checked, and that is READ_CONTACTS because it comes first
            // in the requested array; an empty result, as when the request is interrupted, counts
            // as a denial.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "contact permission granted")
                // Empty match text loads every address.
                LoadEmailsTask(activity, recyclerView, "").execute()
            } else {
                Toast.makeText(activity, "Whitelist disabled", Toast.LENGTH_SHORT).show()
                requireActivity().finish()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val whitelistActivity = requireActivity().findViewById<View>(R.id.fab)
        // The fab belongs to the activity's layout, not to this fragment's view.
        whitelistActivity.setOnClickListener { startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CONTACTS)) }
        val whitelistActivity2 = activity as WhitelistActivity
        // Rebinds the fab to open the contacts app whenever the activity reports page 0.
        whitelistActivity2.addListener(object : WhitelistActivity.PageSelectedListener {
            override fun onPageSelected(i: Int) {
                if (i == 0) {
                    requireActivity().findViewById<View>(R.id.fab).setOnClickListener { startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CONTACTS)) }
                }
            }
        })
        val activity = requireActivity()
        // request permission if not granted
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            val permissionArray = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
            requestPermissions(permissionArray, 1000)
        } else {
            Log.i(TAG, "permission granted")
            LoadEmailsTask(activity, recyclerView, "").execute()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_whitelist, menu)
        val menuItem = menu.findItem(R.id.action_search)
        val actionView = menuItem.actionView

        // The menu item's action view must be an androidx.appcompat SearchView, or this cast
        // throws.
        val searchView = actionView as SearchView
        // The listener starts a new filtered load each time the query text changes.
        val listener = WhitelistSearchListener(searchView, this)
        searchView.setOnQueryTextListener(listener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Gives the search listener the list to fill; it is null before onCreateView or when the root
     * is not a RecyclerView.
     */
    fun getRecyclerView(): RecyclerView? {
        return recyclerView
    }

    /**
     * Holds the activity only weakly, so a running task does not keep a destroyed activity alive;
     * doInBackground fills emails, and onPostExecute turns them into items for a new adapter.
     */
    internal class LoadEmailsTask(activity: Activity?, view: RecyclerView?, matchText: String) : AsyncTask<Void?, Void?, Void?>() {

        private val activityRef: WeakReference<Activity?> = WeakReference(activity)
        private val recyclerView: RecyclerView?
        private val query: String
        private var emails: MutableList<String>? = null

        /**
         * Queries contacts in visible groups, then runs one email query per contact and keeps the
         * addresses whose lowercase form contains the lowercase query. An exception stops the scan
         * but keeps the addresses gathered so far. A null context ends the scan the same way with
         * an empty list, and no toast is shown without a live activity.
         */
        private fun loadEmails(context: Context?): MutableList<String> {
            val emails: MutableList<String> = ArrayList()
            var ex: Exception? = null
            try {
                val contactCursor = context!!.contentResolver.query(
                        ContactsContract.Contacts.CONTENT_URI,
                        null,
                        "${ContactsContract.Contacts.IN_VISIBLE_GROUP}=?",
                        arrayOf("1"),
                        null)
                contactCursor.use { cursor ->
                    cursor!!.moveToPosition(-1)
                    while (cursor.moveToNext()) {
                        val contactID: String = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                        val dataCursor = context.contentResolver.query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null,
                                "${ContactsContract.CommonDataKinds.Email.CONTACT_ID} =?",
                                arrayOf(contactID),
                                null)
                        dataCursor?.use { ndx ->
                            while (ndx.moveToNext()) {
                                val address: String = ndx.getString(ndx.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                                // With query "ann", an address "XAnnX" lowercases to "xannx" and
                                // is kept; the original casing is what gets added.
                                if (!TextUtils.isEmpty(query)) {
                                    val s = address.lowercase(Locale.getDefault())
                                    if (!s.contains(query)) {
                                        continue
                                    }
                                }
                                emails.add(address)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                ex = e
            }
            if (ex != null) {
                val activity = activityRef.get()
                val finalEx: Exception = ex
                // The toast is posted to the UI thread because this method runs from
                // doInBackground.
                if (activity != null) activity.runOnUiThread { showError(activity, finalEx) }
            }
            return emails
        }

        private fun showError(activity: Activity, ex: Exception) {
            if (!activity.isFinishing) {
                Toast.makeText(activity, "Exception: " + ex.message, Toast.LENGTH_LONG).show()
                ex.printStackTrace()
            }
        }

        private fun buildItems(emails: List<String>?): List<WhitelistItem> {
            val items: MutableList<WhitelistItem> = ArrayList()
            var i = 0
            for (email in emails!!) {
                // Ids count up from "1" in sorted order, so the second address gets "2"; the third
                // argument is the literal text "null".
                items.add(WhitelistItem("" + ++i, email, "null"))
            }
            return items
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg voids: Void?): Void? {
            emails = loadEmails(activityRef.get())
            if (emails != null) {
                // Sorts in natural String order, which is case-sensitive, so addresses starting
                // with an uppercase letter come before those starting with a lowercase one.
                Collections.sort(emails)
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            val items = buildItems(emails)
            // Runs on the UI thread; each finished task replaces the whole adapter with its own
            // list.
            recyclerView!!.adapter = ItemAdapter(items,null)
        }

        override fun onProgressUpdate(vararg voids: Void?) {
            super.onProgressUpdate(*voids)
        }

        init {
            // Lowercased once with the default locale, the same way addresses are lowercased in
            // loadEmails.
            query = matchText.lowercase(Locale.getDefault())
            recyclerView = view
        }
    }

    companion object {
        private val TAG = WhitelistFragment2::class.java.simpleName
        private const val COLUMN_COUNT_KEY = "column-count"

    }
}
