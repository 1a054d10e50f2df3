/*
 * Shows a list of video titles from the R.array.videos string resource under a non-clickable
 * divider header, and opens a link when one of the first four titles is tapped. onCreateView
 * supplies the list layout, then onActivityCreated sets the action-bar title, adds the header and
 * attaches the adapter. Clicks subtract the header count from the row position to get the title
 * index, and the action bar's home item finishes the whole host activity.
 */
package com.pelvofen.mailapplib.fragment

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

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ListFragment

import app.backup.ActivityIntents

import app.util.Toaster

import com.pelvofen.mailapplib.R

class VideoFragment : ListFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both non-null assertions throw unless the host is an AppCompatActivity that has a
        // support action bar.
        val actionBar = (activity!! as AppCompatActivity).supportActionBar!!
        actionBar.setTitle(R.string.videos)

        val l = listView
        // A transparent selector means tapped rows show no highlight.
        l.setSelector(android.R.color.transparent)

        val rows = ActivityIntents.RowViews.divider(requireActivity())
        // Passing false makes the header unclickable, but it still shifts every row position by
        // one, which onListItemClick undoes.
        l.addHeaderView(rows, null, false)

        val videoList: Array<String> = resources.getStringArray(R.array.videos)
        // If the fragment is detached here, va is null and the list stays empty.
        val va = activity?.let { VideoAdapter(it, videoList) }
        listAdapter = va

        setHasOptionsMenu(true)
    }

    /**
     * Passes 0 as the layout resource because getView inflates row_text itself and recycles
     * convertView when it is given.
     */
    private inner class VideoAdapter(
        private val context: Context,
        objects: Array<String>
    ) : ArrayAdapter<String>(context, 0, objects) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var cv = convertView
            if (cv == null) {
                val inflater: LayoutInflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                cv = inflater.inflate(R.layout.row_text, null)
            }
            val txt = cv!!.findViewById<TextView>(R.id.txt)
            val name = getItem(position)
            txt.text = name
            return cv
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i(TAG, "onCreateView()")
        val v = inflater.inflate(R.layout.list, null)
        return v
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                closeActivity()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // With one header, tapping the first title gives position 1 and idx 0. An idx above 3
        // matches no branch, so titles past the fourth do nothing.
        val idx = position - l.headerViewsCount
        when (idx) {
            0 -> Toaster.openUrl(requireActivity(), "http://www.youtube.com/watch?v=K15DAh618n4")
            1 -> Toaster.openUrl(requireActivity(), "http://www.youtube.com/watch?v=F9mn6fVdwhQ")
            2 -> Toaster.openUrl(requireActivity(), "http://www.youtube.com/watch?v=MoUx4AgGjM0")
            3 -> Toaster.openUrl(requireActivity(), "http://www.youtube.com/watch?v=yP6TkmdkHD0")
        }
    }

    /**
     * Ends the whole activity rather than popping this fragment.
     */
    private fun closeActivity() {
        val activity = requireActivity()
        activity.finish()
    }

    companion object {
        private val TAG = VideoFragment::class.java.name
    }
}
