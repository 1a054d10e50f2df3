/*
 * Shows spam-filter statistics in two parts: detection counters read from default shared
 * preferences, and training counts taken from the notification table. onCreate must get prefs
 * before onCreateView fills every row from the stored counters. onActivityCreated then starts a
 * CursorLoader on AlertUris.notificationTableUri. When the load finishes, the cursor is kept and
 * updateStats rescans it, overwriting the digested, ham, spam and status rows and updating or
 * hiding the progress bar. The cursor and rootView fields are the state shared between the loader
 * callbacks and the view.
 */
package app.alerts

import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.alerts.provider.AlertUris
import com.pelnozo.emailspamfilter.R

class StatsFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {

    companion object {
        private val TAG = StatsFragment::class.java.name
        /**
         * Taken from the class's hash code, so the same id is passed to initLoader every time
         * within one process, and initLoader reconnects to an existing loader with that id instead
         * of making a new one.
         */
        private val LOADER_ID = StatsFragment::class.java.hashCode()
    }

    /**
     * Set in onCreate; onCreateView dereferences it with !!, so it must be assigned before the
     * view is built.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Latest cursor delivered to onLoadFinished; the count methods require it to be non-null and
     * move its position.
     */
    private var cursor: Cursor? = null

    /**
     * Kept so that updateStats, which runs later from the loader callback, can find the training
     * rows.
     */
    private var rootView: View? = null

    private fun countDigested(): Int {
        // get a cursor positioned just before first row
        val tempCursor = cursor
        // Rewinding to before the first row lets moveToNext visit every row, so the three count
        // methods can run one after another on the same cursor.
        tempCursor!!.moveToPosition(-1)
        var count = 0
        while (tempCursor.moveToNext()) {
            val statusFieldIndex = tempCursor.getColumnIndex("spam_status")
            val spamStatus = tempCursor.getInt(statusFieldIndex)
            // 4: spam, 8: ham
            if (spamStatus == 4 || spamStatus == 8) {
                ++count
            }
        }
        return count
    }

    private fun countHam(): Int {
        val tempCursor = cursor
        // Same full scan as countDigested, keeping only status 8; for rows with statuses 4, 8, 8
        // and 0 this returns 2, while countDigested returns 3.
        tempCursor!!.moveToPosition(-1)
        var count = 0
        while (tempCursor.moveToNext()) {
            val statusFieldIndex = tempCursor.getColumnIndex("spam_status")
            val spamStatus = tempCursor.getInt(statusFieldIndex)
            if (spamStatus == 8) {
                ++count
            }
        }
        return count
    }

    private fun countSpam(): Int {
        val tempCursor = cursor
        // Counts status 4 rows, so countHam plus countSpam equals countDigested for the same
        // cursor.
        tempCursor!!.moveToPosition(-1)
        var count = 0
        while (tempCursor.moveToNext()) {
            val statusFieldIndex = tempCursor.getColumnIndex("spam_status")
            val spamStatus = tempCursor.getInt(statusFieldIndex)
            if (spamStatus == 4) {
                ++count
            }
        }
        return count
    }

    private fun setHeaderTitle(view: View, title: String) {
        val titleText = view.findViewById<View>(R.id.txt_title) as TextView
        titleText.text=title
    }

    /**
     * Writes the label into txt_lhs and the value into txt_rhs of one row view; every stats row is
     * filled this way.
     */
    private fun setRowText(view: View, lhs_text: String, rhs_text: String) {
        val lhsText = view.findViewById<TextView>(R.id.txt_lhs)
        lhsText.text = lhs_text
        val rhsText = view.findViewById<TextView>(R.id.txt_rhs)
        rhsText.text = rhs_text
    }

    override fun onResume() {
        super.onResume()
        // The host must be an AppCompatActivity with a support action bar; setting the title on
        // each resume restores it when the user returns to this screen.
        val appCompatActivity = activity as AppCompatActivity?
        appCompatActivity!!.supportActionBar!!.setTitle(R.string.stats)
    }

    /**
     * Divides the count by 10 to get a percentage: for 250, 250 * 10 = 2500, and 2500 / 100.0 =
     * 25.0, giving "25.0% Complete". Counts above 1000 return the fixed completion message
     * instead, and exactly 1000 gives "100.0% Complete".
     */
    fun formatStatus(digested: Int): String {
        if (digested > 1000)
            return "100% Complete\n\nCongratulations!\n\nPlease feel free to continue the training. The app continually learns as more data is added."
        val progress = digested * 10 / 100.0
        return progress.toString() + "% Complete"
    }

    private fun updateStats() {
        // View creation and loader delivery happen independently, so both must be present; an
        // empty cursor leaves the preference values from onCreateView on screen.
        if (rootView!=null && cursor != null && cursor!!.count > 0) {

            // Computed once and reused for the digested row, the status text and the progress bar.
            val digested = countDigested()
            val rootView2 = rootView!!

            var view = rootView2.findViewById<View>(R.id.row_emails_digested)
            var label = getString(R.string.stat_emails_digested)
            setRowText(view, label, "" + digested)

            view = rootView2.findViewById(R.id.row_ham)
            label = getString(R.string.stat_ham)
            setRowText(view, label, "" + countHam())

            view = rootView2.findViewById(R.id.row_spam)
            label = getString(R.string.stat_spam)
            setRowText(view, label, "" + countSpam())

            view = rootView2.findViewById(R.id.row_status)
            label = getString(R.string.stat_status)
            setRowText(view, label, formatStatus(digested))

            // check for completion
            val trainingProgress = rootView2.findViewById<View>(R.id.prb) as ProgressBar
            // At 1000 or more digested emails the bar is removed; below that its progress is set
            // to the raw count, such as 250.
            if (digested >= 1000) {
                trainingProgress.visibility = View.GONE
            } else {
                trainingProgress.progress = digested
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.d(TAG, "onLoaderReset(): emptying adapter")
    }

    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        // A null projection, selection, selection args and sort order load every column and every
        // row; only spam_status is read afterwards.
        val loader: Loader<Cursor> = CursorLoader(
                requireActivity(),
                AlertUris.notificationTableUri,
                null, null, null, null
        )
        return loader
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Passing this routes the loader's results back to this fragment's callbacks.
        val loaderManager = requireActivity().supportLoaderManager
        loaderManager.initLoader(LOADER_ID, null, this)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        Log.i(TAG, "onLoadFinished(): refreshing adapter")
        // Stored even when null so that later updateStats calls see the latest result.
        this.cursor = cursor
        if (cursor != null) {
            try {
                // getString inside updateStats throws IllegalStateException when the fragment is
                // no longer attached to a context; that case is logged and skipped.
                if (cursor.count > 0) {
                    updateStats()
                }
            } catch (ex: IllegalStateException) {
                Log.w(TAG, "content not yet created: ")
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PreferenceManager.getDefaultSharedPreferences(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val inflater2 = inflater.inflate(R.layout.fragment_stats, container, false)
        rootView = inflater2

        var view = inflater2.findViewById<View>(R.id.row_detection)
        var label = getString(R.string.header_detection)
        setHeaderTitle(view, label)

        view = inflater2.findViewById(R.id.row_emails_checked)
        label = getString(R.string.stat_emails_checked)
        // A missing preference key shows as 0.
        setRowText(view, label, "" + prefs!!.getInt("stat_emails_checked", 0))

        view = inflater2.findViewById(R.id.row_spam_filtered)
        label = getString(R.string.stat_spam_filtered)
        setRowText(view, label, "" + prefs!!.getInt("stat_spam_filtered", 0))

        view = inflater2.findViewById(R.id.row_auto_detected)
        label = getString(R.string.stat_auto_detected)
        setRowText(view, label, "" + prefs!!.getInt("stat_auto_detected", 0))

        view = inflater2.findViewById(R.id.row_blacklisted)
        label = getString(R.string.stat_blacklisted)
        setRowText(view, label, "" + prefs!!.getInt("stat_blacklisted", 0))


        view = inflater2.findViewById(R.id.row_training)
        label = getString(R.string.header_training)
        setHeaderTitle(view, label)

        // These four training rows start from stored preference values and are overwritten by
        // updateStats once the notification cursor loads.
        view = inflater2.findViewById(R.id.row_emails_digested)
        label = getString(R.string.stat_emails_digested)
        setRowText(view, label, "" + prefs!!.getInt("stat_emails_digested", 0))

        view = inflater2.findViewById(R.id.row_ham)
        label = getString(R.string.stat_ham)
        setRowText(view, label, "" + prefs!!.getInt("stat_ham", 0))

        view = inflater2.findViewById(R.id.row_spam)
        label = getString(R.string.stat_spam)
        setRowText(view, label, "" + prefs!!.getInt("stat_spam", 0))

        view = inflater2.findViewById(R.id.row_status)
        label = getString(R.string.stat_status)
        setRowText(view, label, formatStatus(prefs!!.getInt("stat_emails_digested", 0)))

        return inflater2
    }

}
