/*
 * Lets the user choose a set of commands, stored as a JSON array of integer command ids.
 * onCreateView reads the array from the popup_overflow_commands preference, falling back to the
 * defaults, and checks the toggle for each id it finds. If the stored string is not valid JSON,
 * the dialog dismisses itself instead of showing. Save builds a fresh array from the toggle states
 * and passes its string to the listener without writing the preference. Each toggle is paired with
 * one fixed id in both the load and save code, so adding a command means editing both.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ToggleButton
import androidx.fragment.app.DialogFragment
import app.main.BaseDialog
import app.prefs.PrefsProvider
import com.pelvofen.mailapplib.R
import commands.CommandCodes
import org.json.JSONArray
import org.json.JSONException

class CommandOverflowDialog : BaseDialog() {
    /**
     * Neither callback is followed by a dismiss from the dialog itself, so the implementer must
     * close it.
     */
    interface OverflowListener {
        fun onSave(dialog : DialogFragment, commandsJSON : String)
        fun onCancel(dialog: DialogFragment)
    }
    fun setListener(listener : OverflowListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_command_overflow, container, false)
        // Kept so the save handler can read the toggle states later.
        rootView = view
        val prefs = PrefsProvider.getPreferences(context)
        val json = prefs.getString(
            "popup_overflow_commands",
            CommandCodes.CommandDefaults.DefaultCommands.getOverflowCommands()
        )
        val jsonArray : JSONArray
        try {
            // A malformed stored value dismisses the dialog and returns no view rather than
            // falling back to the defaults.
            jsonArray = JSONArray(json)
        } catch (e : JSONException) {
            e.printStackTrace()
            dismiss()
            return null
        }
        val dialog: Dialog? = dialog
        dialog!!.setTitle(R.string.command_overflow)
        // Check the toggle of every command id stored in the preference
        if (containsCommand(jsonArray, 0)) {
            rootView!!.findViewById<ToggleButton>(R.id.chk_open).isChecked = true
        }
        if (containsCommand(jsonArray, 9)) {
            rootView!!.findViewById<ToggleButton>(R.id.chk_archive).isChecked = true
        }
        if (containsCommand(jsonArray, 8)) {
            rootView!!.findViewById<ToggleButton>(R.id.chk_quick_reply).isChecked = true
        }
        if (containsCommand(jsonArray, 1)) {
            rootView!!.findViewById<ToggleButton>(R.id.chk_delete).isChecked = true
        }
        if (containsCommand(jsonArray, 2)) {
            rootView!!.findViewById<ToggleButton>(R.id.chk_reply).isChecked = true
        }
        if (containsCommand(jsonArray, 6)) {
            rootView!!.findViewById<ToggleButton>(R.id.chk_delete_message).isChecked = true
        }
        if (containsCommand(jsonArray, 3)) {
            rootView!!.findViewById<ToggleButton>(R.id.chk_mark_as_read).isChecked = true
        }
        if (containsCommand(jsonArray, 5)) {
            rootView!!.findViewById<ToggleButton>(R.id.chk_mark_high_priority).isChecked = true
        }
        if (containsCommand(jsonArray, 11)) {
            rootView!!.findViewById<ToggleButton>(R.id.chk_disable).isChecked = true
        }
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener { onCancelClicked(it) }
        view.findViewById<Button>(R.id.btn_save).setOnClickListener { onSaveClicked(it) }
        return view
    }

    // Internal Events
    private fun onSaveClicked(view: View?) {
        // Without a listener nothing is produced; the dialog just closes and any dismiss exception
        // is printed.
        if (listener == null) {
            Log.w(TAG, "no listener")
            try {
                dismiss()
            } catch (e : Exception) {
                e.printStackTrace()
            }
            return
        }
        // The output follows this fixed sequence, not the stored order; with open, archive and
        // reply checked the result is [0,9,2], and with none checked it is [].
        val jsonArray = JSONArray()
        if (rootView!!.findViewById<ToggleButton>(R.id.chk_open).isChecked) {
            jsonArray.put(0)
        }
        if (rootView!!.findViewById<ToggleButton>(R.id.chk_archive).isChecked) {
            jsonArray.put(9)
        }
        if (rootView!!.findViewById<ToggleButton>(R.id.chk_quick_reply).isChecked) {
            jsonArray.put(8)
        }
        if (rootView!!.findViewById<ToggleButton>(R.id.chk_reply).isChecked) {
            jsonArray.put(2)
        }
        if (rootView!!.findViewById<ToggleButton>(R.id.chk_delete).isChecked) {
            jsonArray.put(1)
        }
        if (rootView!!.findViewById<ToggleButton>(R.id.chk_delete_message).isChecked) {
            jsonArray.put(6)
        }
        if (rootView!!.findViewById<ToggleButton>(R.id.chk_mark_as_read).isChecked) {
            jsonArray.put(3)
        }
        if (rootView!!.findViewById<ToggleButton>(R.id.chk_mark_high_priority).isChecked) {
            jsonArray.put(5)
        }
        if (rootView!!.findViewById<ToggleButton>(R.id.chk_disable).isChecked) {
            jsonArray.put(11)
        }
        val json = jsonArray.toString()
        // Only hands over the string; persisting it and closing the dialog are left to the
        // listener.
        listener?.onSave(this, json)
    }

    private fun onCancelClicked(view: View?) {
        if (listener == null) {
            Log.w(TAG, "no listener")
            try {
                dismiss()
            } catch (e : Exception) {
                e.printStackTrace()
            }
            return
        }
        listener!!.onCancel(this)
    }
    /**
     * Compares as strings because getString converts numeric elements to text, so both 3 and "3"
     * in the array match command 3; elements that getString rejects are printed and skipped, and
     * an empty array yields false.
     */
    private fun containsCommand(jsonArray : JSONArray, command : Int) : Boolean {
        val cs = command.toString()
        for (i in 0 until jsonArray.length()) {
            try {
                val c = jsonArray.getString(i)
                if (cs == c)
                    return true
            } catch (e : JSONException) {
                e.printStackTrace()
            }
        }
        return false
    }

    // Internals
    private var rootView : View? = null
    /**
     * Set only through create or setListener; while it is null, both buttons just dismiss.
     */
    private var listener : OverflowListener? = null
    companion object Factory {
        private val TAG = CommandOverflowDialog::class.java.name
        /**
         * Passes the listener in directly, so callers do not need a separate setListener call.
         */
        fun create(listener : OverflowListener?) : CommandOverflowDialog {
            val dialog =
                CommandOverflowDialog()
            dialog.listener = listener
            return dialog
        }
    }
}
