/*
 * Builds the settings list for first generation smartwatches on a FolderBinding adapter: a check
 * row that flips the boolean pref show_accessory, a footer, and one number row for each MetaWatch
 * pref vibrate, pause and cycles. Tapping a number row opens a digit prompt tagged with that
 * pref's key, and confirming it writes the int to the prefs and to the row's preview. onCreate
 * must set prefs and the adapter before onActivityCreated builds the rows and hands the adapter to
 * the list. After a recreation, restoreDialogs finds any prompt the fragment manager kept by its
 * key tag and gives it a fresh NumberListener.
 */
package app.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import app.adapter.FolderBinding
import app.backup.ActivityIntents.RowViews
import app.dialog.TextDialog
import app.prefs.PrefsProvider
import app.util.Toaster
import com.pelvofen.mailapplib.R

/**
 * The first generation smartwatches, hosted by OldSmartwatchesActivity. The battery and data
 * alerts (and the mail alerts through AlertSender) go to the Pebble, Toq, Sony SmartWatch,
 * LiveView, MetaWatch and the smartwatch notes app when pref show_accessory is on, unless an alert
 * overrides it (ActivityIntents.shouldShowAccessory). The MetaWatch takes its vibration from prefs
 * vibrate and pause (ms) and cycles.
 */
class AccessorySettingsFragment2 : ListFragment() {
    companion object {
        private val TAG = AccessorySettingsFragment2::class.java.name
        /**
         * Shared by every instance of the class and set again by each onCreate from the
         * application context, so all rows read and write the same preferences.
         */
        private var prefs: SharedPreferences? = null

        /** The MetaWatch prefs, their row ids and the defaults their readers use. */
        private val NUMBER_KEYS = arrayOf("vibrate", "pause", "cycles")
        /**
         * Parallel to NUMBER_KEYS, so one index picks a key, row id, label, hint and default
         * together: index 1 is pause, its row and default 500 everywhere below. A new pref needs
         * an entry at the same place in all five arrays.
         */
        private val NUMBER_ROWS = intArrayOf(R.id.metawatch_vibrate, R.id.metawatch_pause, R.id.metawatch_cycles)
        private val NUMBER_LABELS = intArrayOf(R.string.metawatch_vibrate, R.string.metawatch_pause, R.string.metawatch_cycles)
        private val NUMBER_HINTS = intArrayOf(R.string.hint_metawatch_vibrate, R.string.hint_metawatch_pause, R.string.hint_metawatch_cycles)
        private val NUMBER_DEFAULTS = intArrayOf(500, 500, 3)
    }

    /**
     * Created in onCreate, filled once by buildSettingsList and set as the list adapter in
     * onActivityCreated.
     */
    private var adapter: FolderBinding? = null
    /**
     * Keeps buildSettingsList from adding the rows twice when onActivityCreated runs again on the
     * same instance.
     */
    private var built = false
    /**
     * The open number prompt, so a new prompt closes the old one first; cleared when a prompt is
     * confirmed with a number, cancelled or dismissed here.
     */
    private var currentDialog: DialogFragment? = null

    /** The number prompt of one MetaWatch pref, shown under the key as its tag. */
    private inner class NumberListener(private val index: Int) : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: DialogFragment?, text: String?) {
            // Any text that isn't a whole int, such as an empty one or a number past Int range,
            // gives null; the prompt then stays open and nothing is stored.
            val number = text?.toIntOrNull()
            if (number == null) {
                Toaster.show(activity, getString(R.string.number_required), Toast.LENGTH_SHORT)
                return
            }
            // Stored before the preview changes, so the row shows what was saved: typing 250 in
            // the pause prompt stores pause=250 and the row shows 250.
            PrefsProvider.getPreferences(activity).edit().putInt(NUMBER_KEYS[index], number).apply()
            // The row is found by the id addNumberRow gave it; if it isn't in the adapter, the
            // pref is still written.
            adapter?.findViewByRowId(NUMBER_ROWS[index])?.findViewById<TextView>(R.id.txt_preview)?.text = number.toString()
            dialog?.dismiss()
            currentDialog = null
        }

        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }
    }

    /**
     * Row order: divider, the show_accessory row, its footer, divider, MetaWatch header, the three
     * number rows in NUMBER_KEYS order, divider.
     */
    private fun buildSettingsList() {
        if (built) {
            return
        }
        built = true
        adapter!!.addHeader(RowViews.divider(requireActivity()))
        addShowAccessoryRow()
        adapter!!.addHeader(RowViews.footer(requireActivity(), R.string.footer_old_smartwatches))
        adapter!!.addHeader(RowViews.divider(requireActivity()))
        adapter!!.addHeader(RowViews.header(requireActivity(), R.string.accessory_metawatch))
        for (index in NUMBER_KEYS.indices) {
            addNumberRow(index)
        }
        adapter!!.addHeader(RowViews.divider(requireActivity()))
    }

    private fun addShowAccessoryRow() {
        val row = RowViews.checkRow(requireActivity(), R.string.show_accessory, R.string.hint_show_accessory)
        row.id = R.id.show_accessory
        adapter!!.addView(row, true)
        // The same default as ActivityIntents.shouldShowAccessory.
        row.findViewById<CompoundButton>(R.id.chk).isChecked = prefs!!.getBoolean("show_accessory", false)
    }

    private fun addNumberRow(index: Int) {
        // Same default as the prompt's start text in openNumberPrompt, so an unset cycles pref
        // shows 3 in both places.
        val value = prefs!!.getInt(NUMBER_KEYS[index], NUMBER_DEFAULTS[index])
        val row = RowViews.textRow(requireActivity(), NUMBER_LABELS[index], value.toString(), NUMBER_HINTS[index])
        row.id = NUMBER_ROWS[index]
        adapter!!.addView(row, true)
    }

    private fun toggleShowAccessory(v: View) {
        val chk = v.findViewById<CompoundButton>(R.id.chk)
        // Flips what the box shows, not the stored pref, then stores that value and shows it.
        val newValue = !chk.isChecked
        prefs!!.edit().putBoolean("show_accessory", newValue).apply()
        chk.isChecked = newValue
    }

    private fun dismissCurrentDialog() {
        // Dismissing can throw, for example once the state is saved; the error is only printed and
        // the field is cleared either way.
        try {
            currentDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        currentDialog = null
    }

    private fun openNumberPrompt(index: Int) {
        // Only one number prompt is open at a time; without an activity no prompt opens.
        dismissCurrentDialog()
        val fm = this.activity?.supportFragmentManager ?: return
        // Digits only (type 2).
        val dialog = textPrompt(NumberListener(index), getString(NUMBER_LABELS[index]), prefs!!.getInt(NUMBER_KEYS[index], NUMBER_DEFAULTS[index]).toString(), 2)
        currentDialog = dialog
        try {
            // The pref key is the dialog's tag, which restoreDialogs searches for after a
            // recreation. A failed show is only logged and leaves currentDialog set.
            dialog.show(fm.beginTransaction(), NUMBER_KEYS[index])
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    override fun onListItemClick(parent: ListView, v: View, position: Int, id: Long) {
        if (v.id == R.id.show_accessory) {
            toggleShowAccessory(v)
            return
        }
        // Row ids not in NUMBER_ROWS, such as dividers and headers, give -1 and the tap is
        // ignored.
        val index = NUMBER_ROWS.indexOf(v.id)
        if (index >= 0) {
            openNumberPrompt(index)
        }
    }

    // Re-attaches the listeners of number prompts that survived a recreation.
    private fun restoreDialogs() {
        val fm = requireActivity().supportFragmentManager
        for (index in NUMBER_KEYS.indices) {
            (fm.findFragmentByTag(NUMBER_KEYS[index]) as TextDialog?)?.let {
                currentDialog = it
                it.setListener(NumberListener(index))
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            requireActivity().finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast throws unless the host is an AppCompatActivity, and the !! throws when the
        // fragment is detached.
        val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        actionBar?.setTitle(R.string.first_generation_smartwatches)
        listView.setSelector(android.R.color.transparent)
        // Rows are added before the adapter is set on the list.
        buildSettingsList()
        setListAdapter(adapter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prompts from before can only be in the fragment manager after a recreation.
        if (savedInstanceState != null) {
            restoreDialogs()
        }
        prefs = PrefsProvider.getPreferences(requireActivity().applicationContext)
        adapter = FolderBinding()
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.list, container, false)
    }
}
