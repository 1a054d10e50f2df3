/*
 * Shows a list of legal documents and opens the tapped one in WebActivity as a bundled HTML asset.
 * Titles come from the legal string array and sit below a divider header that cannot be selected.
 * The click handler maps the row index, with headers removed, to one of three asset pages, so the
 * array order must follow that mapping.
 */
package com.pelvofen.mailapplib.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.WebActivity
import app.backup.ActivityIntents
import app.util.Toaster

class LegalFragment : androidx.fragment.app.ListFragment() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The host must be an AppCompatActivity with a support action bar; the cast or the !!
        // throws otherwise.
        val master: androidx.appcompat.app.AppCompatActivity = activity as androidx.appcompat.app.AppCompatActivity
        val actionBar = master.supportActionBar
        actionBar!!.setTitle(R.string.legal)
        listView.setSelector(android.R.color.transparent)

        val listView = this.listView
        // Adding the header before the adapter is set keeps this valid on older platform versions,
        // which require that order. Passing false makes the header non-selectable.
        listView.addHeaderView(ActivityIntents.RowViews.divider(requireActivity()), null, false)

        listAdapter = LegalAdapter(requireActivity(),   resources.getStringArray(R.array.legal))
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.i(TAG, "onCreateView()")
        return inflater.inflate(R.layout.list, null)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Do nothing
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // Do nothing
    }

    /**
     * The Up button finishes the host activity.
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

    private fun finishActivity() {
        requireActivity().finish()
    }

    override fun onListItemClick(listView: ListView, view: View, position: Int, id: Long) {
        when (position - listView.headerViewsCount) {
            0 -> {
                openWebPage("file:///android_asset/copyright.html")
            }
            1 -> {
                openWebPage("file:///android_asset/terms_of_service.html")
            }
            2 -> {
                openWebPage("file:///android_asset/privacy_policy.html")
            }
        }
    }

    /**
     * The page location goes to WebActivity in the "url" extra.
     */
    private fun openWebPage(url: String) {
        val extras = Bundle()
        extras.putString("url", url)
        val act: Activity = requireActivity()
        Toaster.startActivity(act, WebActivity::class.java, extras)
    }

    private inner class LegalAdapter(
        mContext: Context,
        ss: Array<String>
    ) : ArrayAdapter<String>(mContext, 0, ss) {
        private val context: Context = mContext

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.row_text, null)
            }

            // Only the text is bound, so a recycled row needs nothing else reset.
            val text = view!!.findViewById<TextView>(R.id.txt)
            text.text = getItem(position)
            return view
        }
    }

    companion object {
        private val TAG = LegalFragment::class.java.name
    }
}
