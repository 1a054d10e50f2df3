/*
 * Builds the watch settings list from the stored prefs and rebuilds it whenever the chosen watch
 * or the number of Wear commands changes. Taps on rows open a picker, a text prompt, or toggle a
 * check row, and only one dialog is tracked at a time in currentDialog. Each dialog listener
 * writes its pref and either patches the shown row's preview in place or triggers a rebuild.
 * Dialogs are shown under fixed tags, so after a recreation onCreate can find them again and
 * re-attach fresh listeners. onCreate must set prefs before onActivityCreated builds the list,
 * because every row reads it through prefs!!.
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
import app.alerts.provider.AlertUris.WearableDevices
import app.backup.ActivityIntents.RowViews
import app.backup.NotificationUtils
import app.dialog.AccessoryPickerDialog
import app.dialog.CommandDialog
import app.dialog.DismissCommandDialogFragment
import app.dialog.TextDialog
import app.dialog.VibrationPatternDialogFragment
import app.prefs.PrefsProvider
import app.util.Toaster
import com.pelvofen.mailapplib.R
import commands.CommandCodes

/**
 * The watch ("accessory") screen, hosted by ConfigureAccessoriesActivity: which watch is in use
 * (pref current_accessory: 7 Android Wear, 3 Pebble, 0 Toq) and that watch's own options. The rows
 * below the picker follow the chosen watch, so the list is rebuilt whenever it changes.
 * - Android Wear: how many card commands (accessory_num_commands), the commands command1..n, the
 *   command on dismiss (commandOnDismiss), the contact photo (show_contact_photo) and stacking
 *   (wear_use_group); read by NotificationBuilder and WearAppSendService.
 * - Toq: the five menu commands command1..5, confirmations (confirmation_notification) and the
 *   replies' names and texts (accessory_action1..5_name/_data); read by ToqNotifier.
 * - Pebble: the vibration pattern (accessory_pebble_vibration_pattern) and the texts of the two
 *   replies (accessory_action1..2_data); read by PebbleManager.
 */
class AccessorySettingsFragment : ListFragment() {
    /**
     * Held in the companion, so all instances share prefs, and it stays null until the first
     * onCreate has run.
     */
    companion object {
        private val TAG = AccessorySettingsFragment::class.java.name
        private var prefs: SharedPreferences? = null

        /**
         * These must equal the values stored in current_accessory; any other stored value,
         * including the unset -1, shows only the picker row.
         */
        private const val WEAR = 7
        private const val PEBBLE = 3
        private const val TOQ = 0

        /**
         * restoreDialogs looks dialogs up by these tags, so a changed tag here leaves a surviving
         * dialog with no listener.
         */
        private const val ACCESSORY_DIALOG_TAG = "accessory_dialog"
        private const val COMMAND_DIALOG_TAG = "command_dialog_"
        private const val DISMISS_DIALOG_TAG = "dismiss_command_dialog"
        private const val VIBRATION_DIALOG_TAG = "vibration_pattern_dialog"

        // The defaults the readers (NotificationBuilder, WearAppSendService, ToqNotifier) use
        // when a command slot has never been stored, by slot 1..5.
        private val DEFAULT_COMMANDS = intArrayOf(0, 9, 2, 3, 6)

        /**
         * Each array below is indexed by slot or reply number minus one, so slot 1 maps to element
         * 0; all must keep the same order and five entries.
         */
        private val COMMAND_ROWS = intArrayOf(R.id.accessory_command1, R.id.accessory_command2, R.id.accessory_command3, R.id.accessory_command4, R.id.accessory_command5)
        private val COMMAND_LABELS = intArrayOf(R.string.accessory_command1, R.string.accessory_command2, R.string.accessory_command3, R.string.accessory_command4, R.string.accessory_command5)
        private val NAME_ROWS = intArrayOf(R.id.accessory_reply1_name, R.id.accessory_reply2_name, R.id.accessory_reply3_name, R.id.accessory_reply4_name, R.id.accessory_reply5_name)
        private val NAME_LABELS = intArrayOf(R.string.accessory_reply1_name, R.string.accessory_reply2_name, R.string.accessory_reply3_name, R.string.accessory_reply4_name, R.string.accessory_reply5_name)
        private val TEXT_ROWS = intArrayOf(R.id.accessory_reply1_text, R.id.accessory_reply2_text, R.id.accessory_reply3_text, R.id.accessory_reply4_text, R.id.accessory_reply5_text)
        private val TEXT_LABELS = intArrayOf(R.string.accessory_reply1_text, R.string.accessory_reply2_text, R.string.accessory_reply3_text, R.string.accessory_reply4_text, R.string.accessory_reply5_text)
        private val DEFAULT_NAMES = intArrayOf(R.string.canned_reply_name1, R.string.canned_reply_name2, R.string.canned_reply_name3, R.string.canned_reply_name4, R.string.canned_reply_name5)
        private val DEFAULT_TEXTS = intArrayOf(R.string.canned_quick_reply_default_1, R.string.canned_quick_reply_default_2, R.string.canned_quick_reply_default_3, R.string.canned_quick_reply_default_4, R.string.canned_quick_reply_default_5)
    }

    /**
     * Replaced on each rebuild; setPreview searches it for rows and does nothing while it is null.
     */
    private var adapter: FolderBinding? = null
    /**
     * The dialog now open, if any; every listener path that closes a dialog clears it.
     */
    private var currentDialog: DialogFragment? = null

    private val accessoryListener = object : AccessoryPickerDialog.Listener {
        override fun onAccessorySelected(dlg: DialogFragment, accessory: Int) {
            // SettingsFragment follows this pref to show the watch's name on its row.
            PrefsProvider.getPreferences(activity).edit().putInt("current_accessory", accessory).apply()
            dlg.dismiss()
            currentDialog = null
            // The rows below the picker depend on the watch, so the whole list is rebuilt instead
            // of only the picker row's preview being updated.
            rebuild()
        }

        override fun onCancel(dlg: DialogFragment) {
            dlg.dismiss()
            currentDialog = null
        }
    }

    /** The picker of command slot 1..5 (pref "command" + slot). */
    private inner class CommandListener(private val slot: Int) : CommandDialog.Listener {
        /**
         * Only this slot's preview changes and the row count stays the same, so the existing row
         * is patched instead of rebuilding the list.
         */
        override fun onOptionSelected(fragment: DialogFragment, buttonId: Int) {
            PrefsProvider.getPreferences(activity).edit().putInt("command$slot", buttonId).apply()
            setPreview(COMMAND_ROWS[slot - 1], getString(CommandCodes.INSTANCE.getResourceId(buttonId)))
            fragment.dismiss()
            currentDialog = null
        }

        override fun onCancelled(fragment: DialogFragment) {
            fragment.dismiss()
            currentDialog = null
        }
    }

    private val dismissCommandListener = object : DismissCommandDialogFragment.Listener {
        override fun onOptionSelected(dialog: DialogFragment, which: Int) {
            PrefsProvider.getPreferences(activity).edit().putInt("commandOnDismiss", which).apply()
            // -1 is shown as "none", matching the default that addDismissCommandRow reads.
            setPreview(R.id.command_on_dismiss, dismissCommandText(which))
            dialog.dismiss()
            currentDialog = null
        }

        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
            currentDialog = null
        }
    }

    private val vibrationPatternListener = object : VibrationPatternDialogFragment.Listener {
        override fun onOptionSelected(dialog: DialogFragment, which: Int) {
            PrefsProvider.getPreferences(activity).edit().putInt("accessory_pebble_vibration_pattern", which).apply()
            // The preview comes from the same label lookup as addVibrationPatternRow, so the
            // patched row matches a rebuilt one.
            setPreview(R.id.vibration_pattern, getString(NotificationUtils.getLengthLabelResource(which)))
            dialog.dismiss()
            currentDialog = null
        }

        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
            currentDialog = null
        }
    }

    /**
     * The text prompts. Each is shown under its pref key as the tag, so after a recreation the
     * listener is rebuilt from the tag alone.
     */
    private inner class TextPrefListener(private val key: String) : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: DialogFragment?, text: String?) {
            // Only the command count is numeric; every other key here is a reply name or text.
            if (key == "accessory_num_commands") {
                // The readers take 0 (no commands) to 5 (all slots).
                val number = text?.toIntOrNull()
                // Non-digits, an empty entry or a value outside 0..5 keep the prompt open and
                // store nothing, e.g. "7" shows the range toast.
                if (number == null || number < 0 || number > 5) {
                    Toaster.show(activity, getString(R.string.accessory_num_commands_range), Toast.LENGTH_SHORT)
                    return
                }
                // Stored as an Int because numCommands reads it with getInt; a String stored under
                // this key would make that read throw.
                PrefsProvider.getPreferences(activity).edit().putInt(key, number).apply()
                dialog?.dismiss()
                currentDialog = null
                // The number decides how many command rows the list shows.
                rebuild()
                return
            }
            // An empty reply would reach the watch as a blank menu entry or message.
            if (text.isNullOrEmpty()) {
                Toaster.show(activity, getString(R.string.accessory_text_empty), Toast.LENGTH_SHORT)
                return
            }
            PrefsProvider.getPreferences(activity).edit().putString(key, text).apply()
            // textRowId derives the row from the key, so one listener class serves all ten reply
            // name and text prompts.
            setPreview(textRowId(key), text)
            dialog?.dismiss()
            currentDialog = null
        }

        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }
    }

    /**
     * -1 when no watch has ever been picked, which matches none of the three watch cases.
     */
    private fun currentAccessory(): Int = prefs!!.getInt("current_accessory", -1)

    /**
     * Unset, the count is 3, so a new Wear setup shows command slots 1 to 3.
     */
    private fun numCommands(): Int = prefs!!.getInt("accessory_num_commands", 3)

    /**
     * An unstored slot falls back to DEFAULT_COMMANDS, e.g. slot 2 with nothing stored reads 9.
     */
    private fun commandOf(slot: Int): Int = prefs!!.getInt("command$slot", DEFAULT_COMMANDS[slot - 1])

    /**
     * -1 means no command on dismiss; any other value is looked up as a command label.
     */
    private fun dismissCommandText(command: Int): String =
        if (command == -1) getString(R.string.none) else getString(CommandCodes.INSTANCE.getResourceId(command))

    /**
     * Without a stored name the reply falls back to its default string, so the row always shows
     * text.
     */
    private fun replyName(index: Int): String =
        prefs!!.getString("accessory_action${index}_name", null) ?: getString(DEFAULT_NAMES[index - 1])

    private fun replyText(index: Int): String =
        prefs!!.getString("accessory_action${index}_data", null) ?: getString(DEFAULT_TEXTS[index - 1])

    /** The row of a text pref key: accessory_actionN_name / _data. */
    private fun textRowId(key: String): Int {
        // Takes the single character after the prefix, e.g. "accessory_action3_data" gives "3", so
        // the result is TEXT_ROWS[2]; this works only for one-digit numbers 1 to 5.
        val index = key.substring("accessory_action".length, "accessory_action".length + 1).toInt()
        return if (key.endsWith("_name")) NAME_ROWS[index - 1] else TEXT_ROWS[index - 1]
    }

    /**
     * Does nothing when no list is built or no row with this id is shown.
     */
    private fun setPreview(rowId: Int, text: String?) {
        val row = adapter?.findViewByRowId(rowId) ?: return
        row.findViewById<TextView>(R.id.txt_preview).text = text
    }

    /** A fresh adapter with the rows of the watch now chosen. */
    private fun rebuild() {
        // A listener can fire when the fragment has no activity; building rows then would fail in
        // requireActivity.
        if (activity == null) {
            return
        }
        // A fresh adapter drops every row of the previous watch before the new rows are added.
        adapter = FolderBinding()
        buildSettingsList()
        setListAdapter(adapter)
    }

    private fun buildSettingsList() {
        // Row order: divider, watch picker, then the chosen watch's block, then a closing divider.
        adapter!!.addHeader(RowViews.divider(requireActivity()))
        addAccessoryRow()
        when (currentAccessory()) {
            WEAR -> {
                adapter!!.addHeader(RowViews.divider(requireActivity()))
                adapter!!.addHeader(RowViews.header(requireActivity(), R.string.accessory_commands))
                addNumCommandsRow()
                // Only the slots the watch shows get a row.
                for (slot in 1..numCommands().coerceIn(0, 5)) {
                    addCommandRow(slot)
                }
                addDismissCommandRow()
                adapter!!.addHeader(RowViews.divider(requireActivity()))
                adapter!!.addHeader(RowViews.header(requireActivity(), R.string.personalize_cards))
                addCheckRow(R.string.show_contact_photo, R.string.hint_show_contact_photo, R.id.show_contact_photo, "show_contact_photo", true)
                addCheckRow(R.string.wear_use_group, R.string.hint_wear_use_group, R.id.wear_use_group, "wear_use_group", true)
            }
            TOQ -> {
                adapter!!.addHeader(RowViews.divider(requireActivity()))
                adapter!!.addHeader(RowViews.header(requireActivity(), R.string.accessory_commands))
                // Each Toq card's menu always holds all five commands.
                for (slot in 1..5) {
                    addCommandRow(slot)
                }
                // Like the Wear check rows, this defaults to true when the pref has never been
                // stored.
                addCheckRow(R.string.confirmation_notification, R.string.hint_confirmation_notification, R.id.confirmation_notification, "confirmation_notification", true)
                adapter!!.addHeader(RowViews.divider(requireActivity()))
                adapter!!.addHeader(RowViews.header(requireActivity(), R.string.accessory_replies))
                for (index in 1..5) {
                    addReplyNameRow(index)
                    addReplyTextRow(index)
                }
            }
            PEBBLE -> {
                adapter!!.addHeader(RowViews.divider(requireActivity()))
                adapter!!.addHeader(RowViews.header(requireActivity(), R.string.accessory_pebble))
                addVibrationPatternRow()
                adapter!!.addHeader(RowViews.divider(requireActivity()))
                adapter!!.addHeader(RowViews.header(requireActivity(), R.string.accessory_replies))
                // The Pebble app offers two replies.
                for (index in 1..2) {
                    addReplyTextRow(index)
                }
            }
        }
        adapter!!.addHeader(RowViews.divider(requireActivity()))
    }

    private fun addAccessoryRow() {
        val accessory = currentAccessory()
        // With no watch picked the row shows an empty preview instead of looking up a label for
        // -1.
        val label = if (accessory == -1) "" else getString(WearableDevices.DeviceLookup.getLabelResForDevice(accessory))
        val row = RowViews.textRow(requireActivity(), R.string.accessory, label, R.string.hint_accessory)
        row.id = R.id.accessory
        adapter!!.addView(row, true)
    }

    private fun addNumCommandsRow() {
        val row = RowViews.textRow(requireActivity(), R.string.accessory_num_commands, numCommands().toString(), R.string.hint_accessory_num_commands)
        row.id = R.id.accessory_num_commands
        adapter!!.addView(row, true)
    }

    private fun addCommandRow(slot: Int) {
        // The preview reads through commandOf, so an unstored slot shows its default command's
        // label.
        val preview = getString(CommandCodes.INSTANCE.getResourceId(commandOf(slot)))
        val row = RowViews.textRow(requireActivity(), COMMAND_LABELS[slot - 1], preview, R.string.hint_accessory_command)
        row.id = COMMAND_ROWS[slot - 1]
        adapter!!.addView(row, true)
    }

    private fun addDismissCommandRow() {
        val preview = dismissCommandText(prefs!!.getInt("commandOnDismiss", -1))
        val row = RowViews.textRow(requireActivity(), R.string.command_on_dismiss, preview, R.string.hint_command_on_dismiss)
        row.id = R.id.command_on_dismiss
        adapter!!.addView(row, true)
    }

    private fun addVibrationPatternRow() {
        // Pattern 0 is shown when nothing has been stored.
        val pattern = prefs!!.getInt("accessory_pebble_vibration_pattern", 0)
        val row = RowViews.textRow(requireActivity(), R.string.vibration_pattern, getString(NotificationUtils.getLengthLabelResource(pattern)), R.string.hint_vibration_pattern)
        row.id = R.id.vibration_pattern
        adapter!!.addView(row, true)
    }

    private fun addReplyNameRow(index: Int) {
        val row = RowViews.textRow(requireActivity(), NAME_LABELS[index - 1], replyName(index), R.string.hint_accessory_reply_name)
        row.id = NAME_ROWS[index - 1]
        adapter!!.addView(row, true)
    }

    private fun addReplyTextRow(index: Int) {
        val row = RowViews.textRow(requireActivity(), TEXT_LABELS[index - 1], replyText(index), R.string.hint_accessory_reply_text)
        row.id = TEXT_ROWS[index - 1]
        adapter!!.addView(row, true)
    }

    /** A check row showing a boolean pref, with the same default as its reader. */
    private fun addCheckRow(label: Int, hint: Int, id: Int, key: String, default: Boolean) {
        val row = RowViews.checkRow(requireActivity(), label, hint)
        row.id = id
        row.tag = key
        adapter!!.addView(row, true)
        // The check box is set from the pref after the row is added, with the same default the
        // reader uses.
        row.findViewById<CompoundButton>(R.id.chk).isChecked = prefs!!.getBoolean(key, default)
    }

    private fun toggleCheckRow(v: View) {
        val key = v.tag as String
        val chk = v.findViewById<CompoundButton>(R.id.chk)
        // The new value is the inverse of what the box shows, and the pref is written before the
        // box is updated, so both end up equal.
        val newValue = !chk.isChecked
        prefs!!.edit().putBoolean(key, newValue).apply()
        chk.isChecked = newValue
    }

    private fun dismissCurrentDialog() {
        // Any exception from dismiss is printed and ignored, so the reference is cleared in every
        // case.
        try {
            currentDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        currentDialog = null
    }

    private fun showDialog(dialog: DialogFragment, tag: String) {
        // Closing the previous dialog first keeps at most one dialog tracked in currentDialog.
        dismissCurrentDialog()
        // Without an activity nothing is shown and currentDialog stays null after the dismiss
        // above.
        val fm = this.activity?.supportFragmentManager ?: return
        currentDialog = dialog
        try {
            // A failed show is only logged, and currentDialog still points at the unshown dialog.
            dialog.show(fm.beginTransaction(), tag)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    private fun openAccessoryPicker() {
        showDialog(AccessoryPickerDialog.newInstance(accessoryListener), ACCESSORY_DIALOG_TAG)
    }

    private fun openCommandPicker(slot: Int) {
        // The tag carries the slot, e.g. slot 4 gives "command_dialog_4", which restoreDialogs
        // searches for slots 1 to 5.
        showDialog(CommandDialog.factory.create(CommandListener(slot)), COMMAND_DIALOG_TAG + slot)
    }

    private fun openDismissCommandPicker() {
        showDialog(DismissCommandDialogFragment.Companion.create(dismissCommandListener), DISMISS_DIALOG_TAG)
    }

    private fun openVibrationPatternPicker() {
        showDialog(VibrationPatternDialogFragment.Companion.create(vibrationPatternListener), VIBRATION_DIALOG_TAG)
    }

    /** A text prompt for a pref, shown under the key as its tag. */
    private fun openTextPrompt(key: String, title: Int, text: String, type: Int) {
        // The pref key doubles as the tag, so restoreDialogs can rebuild the TextPrefListener from
        // the tag alone.
        showDialog(textPrompt(TextPrefListener(key), getString(title), text, type), key)
    }

    override fun onListItemClick(parent: ListView, v: View, position: Int, id: Long) {
        when (v.id) {
            R.id.accessory -> openAccessoryPicker()
            // Type 2 asks TextDialog for digits only, and the current count is prefilled.
            R.id.accessory_num_commands -> openTextPrompt("accessory_num_commands", R.string.accessory_num_commands, numCommands().toString(), 2)
            R.id.command_on_dismiss -> openDismissCommandPicker()
            R.id.vibration_pattern -> openVibrationPatternPicker()
            R.id.show_contact_photo, R.id.wear_use_group, R.id.confirmation_notification -> toggleCheckRow(v)
            else -> {
                // indexOf returns -1 for an id not in an array, so at most one of these three is
                // non-negative; a row id matching none of them is ignored.
                val command = COMMAND_ROWS.indexOf(v.id)
                val name = NAME_ROWS.indexOf(v.id)
                val text = TEXT_ROWS.indexOf(v.id)
                if (command >= 0) {
                    openCommandPicker(command + 1)
                } else if (name >= 0) {
                    // Reply numbers are one-based, so index 0 opens the prompt for
                    // accessory_action1_name.
                    openTextPrompt("accessory_action${name + 1}_name", NAME_LABELS[name], replyName(name + 1), 0)
                } else if (text >= 0) {
                    openTextPrompt("accessory_action${text + 1}_data", TEXT_LABELS[text], replyText(text + 1), 0)
                }
            }
        }
    }

    // Re-attaches the listeners of dialogs that survived a recreation; they are found by the tags
    // they were shown under.
    private fun restoreDialogs() {
        // Runs only when onCreate gets a saved state; if several tagged dialogs are found, the
        // last one found becomes currentDialog.
        val fm = requireActivity().supportFragmentManager
        (fm.findFragmentByTag(ACCESSORY_DIALOG_TAG) as AccessoryPickerDialog?)?.let {
            currentDialog = it
            it.setListener(accessoryListener)
        }
        for (slot in 1..5) {
            (fm.findFragmentByTag(COMMAND_DIALOG_TAG + slot) as CommandDialog?)?.let {
                currentDialog = it
                // A new listener object is made per slot because each CommandListener carries the
                // slot it writes.
                it.setListener(CommandListener(slot))
            }
        }
        (fm.findFragmentByTag(DISMISS_DIALOG_TAG) as DismissCommandDialogFragment?)?.let {
            currentDialog = it
            it.setListener(dismissCommandListener)
        }
        (fm.findFragmentByTag(VIBRATION_DIALOG_TAG) as VibrationPatternDialogFragment?)?.let {
            currentDialog = it
            it.setListener(vibrationPatternListener)
        }
        // These eleven keys must match the tags openTextPrompt uses, the command count plus five
        // names and five texts.
        val keys = ArrayList<String>()
        keys.add("accessory_num_commands")
        for (index in 1..5) {
            keys.add("accessory_action${index}_name")
            keys.add("accessory_action${index}_data")
        }
        for (key in keys) {
            (fm.findFragmentByTag(key) as TextDialog?)?.let {
                currentDialog = it
                it.setListener(TextPrefListener(key))
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes the hosting activity instead of going back through the fragment
        // stack.
        if (item.itemId == android.R.id.home) {
            requireActivity().finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        actionBar?.setTitle(R.string.accessory_settings)
        // A transparent selector hides the list's own tap highlight.
        listView.setSelector(android.R.color.transparent)
        // The first build happens here, after onCreate has set prefs and the list view exists.
        rebuild()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            restoreDialogs()
        }
        // prefs is set after restoreDialogs; the restored listeners read preferences through
        // PrefsProvider with the activity, so they do not need it.
        prefs = PrefsProvider.getPreferences(requireActivity().applicationContext)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout must contain the list view that ListFragment looks for, as listView is used
        // in onActivityCreated.
        return inflater.inflate(R.layout.list, container, false)
    }
}

/** A TextDialog titled [title] holding [text]; [type] as TextDialog reads it: 0 text, 2 digits only. */
internal fun textPrompt(listener: TextDialog.TextListener, title: String, text: String, type: Int): TextDialog {
    // The title, text and type go into the fragment's arguments bundle, so they survive recreation
    // of the dialog, unlike constructor values.
    val dialog = TextDialog.newInstance(listener)
    val arguments = Bundle()
    arguments.putString("title", title)
    arguments.putString("text", text)
    arguments.putInt("type", type)
    dialog.arguments = arguments
    return dialog
}
