/*
 * Edits one alert row and its triggers through the content provider at AlertUris. onCreate either
 * restores every field from the saved state or reads the arguments and, for an existing id, loads
 * the alert row and its triggers in fireOrder. buildRows turns those fields into rows, and row
 * taps either change a field or open a dialog. Every dialog goes through showDialog, which keeps
 * one open at a time under a fixed tag; its listener writes back to the fields and the row
 * preview, and after a recreation restoreDialogs re-attaches the listeners by tag. Nothing reaches
 * the provider until save, except that opening the sound screen first saves a new alert, and the
 * sound screen writes its own columns, which readSound reads back.
 */
package app.settings

import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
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
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import app.adapter.FolderBinding
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.backup.ActivityIntents.RowViews
import app.backup.AppConstants
import app.backup.NotificationUtils
import app.dialog.RepeatCountDialog
import app.dialog.RepeatIntervalDialog
import app.dialog.SenderChoiceDialog
import app.dialog.SmsTriggerDialog
import app.dialog.TextDialog
import app.dialog.TriggerDialogFragment
import app.util.Toaster
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.ChooseSoundActivity

/**
 * The alert editor (AlertEditActivity): one row of the alert table and its triggers (trigger
 * table). Arguments: "id", the alert's _id; without it a new alert is made for "profile_id" and
 * "message_type" (0 e-mail, 1 SMS), the arguments AlertOrderFragment gets.
 *
 * Rows: enabled; the name (TextDialog); the triggers the message must match, each a tap away from
 * removal, and a row that adds one: its kind from TriggerDialogFragment (e-mail) or
 * SmsTriggerDialog (SMS), then its value typed in a TextDialog, or for a sender typed or picked
 * from the address book (SenderChoiceDialog); the sound (ChooseSoundActivity, which stores it in
 * the row itself, so a new alert is stored first); override silent; repeat, with its count
 * (RepeatCountDialog) and interval (RepeatIntervalDialog); whether every trigger must match
 * (row_trigger_mode, column trigger_mode). The save item writes the row and its triggers,
 * numbered 1..n in fireOrder, and closes the screen.
 */
class AlertEditFragment : ListFragment() {

    /** One trigger: its kind (the trigger dialogs' codes) and the text it matches, if any. */
    private class Trigger(val type: Int, val value: String?)

    /**
     * Null for an alert not yet stored. save sets it from the insert's URI, so every later save
     * updates the row instead of inserting.
     */
    private var alertId: String? = null
    private var profileId: String? = null
    /**
     * 0 for e-mail, 1 for SMS. It picks the trigger dialog, the kind of contact data picked and
     * which alerts countAlerts counts.
     */
    private var messageType = 0
    private var name: String? = null
    /**
     * These starting values hold for a new alert; load or restoreState overwrite them.
     */
    private var enabled = true
    private var overrideSilent = false
    private var repeat = false
    private var repeatCount = 1
    /**
     * In ms, so the default is one minute; -1 shows as continuous in repeatIntervalText.
     */
    private var repeatInterval = 60000
    private var soundName: String? = null
    /**
     * The sound fields mirror the columns displayName, soundType and soundFile. save writes them
     * only when it inserts, because afterwards the sound screen writes them to the row and
     * readSound reads them back.
     */
    private var soundType = AppConstants.DEFAULT_SOUND_TYPE
    private var soundPath: String? = null
    /**
     * Kept in the order shown and saved: a trigger's index is its row tag and its fireOrder minus
     * one.
     */
    private val triggers = ArrayList<Trigger>()
    /** trigger_mode: 0 one matching trigger is enough, 1 every trigger must match. */
    private var triggerMode = 0
    /** The kind of trigger whose value is being asked for, or -1. */
    private var pendingTriggerType = -1

    /**
     * Holds every row of the screen, with triggerAdapter nested between the trigger header and the
     * add row.
     */
    private val adapter = FolderBinding()
    private val triggerAdapter = TriggerAdapter()
    /**
     * Stops buildRows adding the rows twice if onActivityCreated runs again.
     */
    private var built = false
    /**
     * The dialog showDialog last opened; dismiss clears it only when the dismissed dialog is this
     * same one.
     */
    private var currentDialog: DialogFragment? = null

    /** The trigger kinds that match without a value: priority, sender is a (favourite) contact. */
    private fun needsValue(type: Int) = type != 6 && type != 9 && type != 11

    /** Sender kinds, whose value can also come from the address book. */
    private fun isSender(type: Int) = type == 2 || type == 7

    /**
     * Maps each trigger code to its label. Any code past 10, such as 11, falls to the favourite
     * contact label.
     */
    private fun triggerLabel(type: Int): Int = when (type) {
        0 -> R.string.trigger_domain
        1 -> R.string.trigger_account
        2 -> R.string.trigger_sender
        3 -> R.string.trigger_subject
        4 -> R.string.trigger_recipient
        5 -> R.string.trigger_custom
        6 -> R.string.trigger_priority
        7 -> R.string.trigger_sms_sender
        8 -> R.string.trigger_message_text
        9 -> R.string.trigger_sender_contact
        10 -> R.string.trigger_email_body
        else -> R.string.trigger_sender_favorite_contact
    }

    /** The repeat count's label, as RepeatCountDialog's buttons name it (1..4, -1 until the app opens). */
    private fun repeatCountText(count: Int): String = getString(
        when (count) {
            -1 -> R.string.until_app_opens
            // Any count not listed, including 1, falls to the else branch and reads as once.
            2 -> R.string.repeat_twice
            3 -> R.string.repeat_three_times
            4 -> R.string.repeat_four_times
            else -> R.string.repeat_once
        }
    )

    /**
     * -1 gets its own text; any other value goes to NotificationUtils.getIntervalLabelText
     * unchanged, for example the default 60000.
     */
    private fun repeatIntervalText(interval: Int): String =
        if (interval == -1) getString(R.string.interval_continuous) else NotificationUtils.getIntervalLabelText(interval)

    // ------------------------------------------------------------------------------------------
    // Dialog listeners: each one dismisses its dialog (the dialogs never close themselves).
    // ------------------------------------------------------------------------------------------

    private val textListener = object : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: DialogFragment?, text: String?) {
            dismiss(dialog)
            // An empty text is ignored in both uses, so the name can't be cleared to empty and a
            // trigger needing a value is never added without one.
            if (TextUtils.isEmpty(text)) return
            // -1 means the prompt asked for the name: the name row sets -1 before showing it, and
            // askTriggerValue sets a trigger kind.
            if (pendingTriggerType == -1) {
                name = text
                preview(R.id.alert_name, text)
            } else {
                addTrigger(pendingTriggerType, text)
            }
        }

        override fun onCancelled(dialog: DialogFragment?) {
            dismiss(dialog)
            // Forgets the trigger kind, so no later text is taken as that kind's value.
            pendingTriggerType = -1
        }
    }

    /**
     * Serves both the e-mail and the SMS trigger dialog, whose codes become Trigger.type
     * unchanged. Codes 6, 9 and 11 are added at once with no value, 2 and 7 first ask how to get
     * the sender, and any other code asks for typed text. For example, code 3 opens a prompt
     * titled with the subject label.
     */
    private fun onTriggerType(dialog: DialogFragment?, type: Int) {
        dismiss(dialog)
        when {
            !needsValue(type) -> addTrigger(type, null)
            isSender(type) -> {
                // Kept until the typed sender or the contact pick comes back, because addTrigger
                // needs the kind then.
                pendingTriggerType = type
                showDialog(SenderChoiceDialog.factory.create(senderListener), TAG_SENDER)
            }
            else -> askTriggerValue(type)
        }
    }

    private val triggerListener = object : TriggerDialogFragment.Listener {
        // Only the chosen code is passed on; onTriggerType dismisses the dialog.
        override fun onOptionSelected(dialog: DialogFragment, which: Int) = onTriggerType(dialog, which)
        override fun onCancel(dialog: DialogFragment) = dismiss(dialog)
    }

    private val smsTriggerListener = object : SmsTriggerDialog.Listener {
        override fun onSelected(dialog: DialogFragment, option: Int) = onTriggerType(dialog, option)
        override fun onCancel(dialog: DialogFragment) = dismiss(dialog)
    }

    private val senderListener = object : SenderChoiceDialog.Listener {
        override fun onSelected(dialog: DialogFragment, choice: Int) {
            dismiss(dialog)
            // Choice 2 picks from the address book; any other choice asks for typed text.
            if (choice == 2) {
                pickContact()
            } else {
                askTriggerValue(pendingTriggerType)
            }
        }

        override fun onCancelled(dialog: DialogFragment) {
            dismiss(dialog)
            pendingTriggerType = -1
        }
    }

    private val repeatCountListener = object : RepeatCountDialog.Listener {
        override fun onCountSelected(fragment: DialogFragment, howMany: Int) {
            dismiss(fragment)
            // Stored as the dialog gives it, -1 included, and shown in the row at once. Nothing
            // reaches the provider until save.
            repeatCount = howMany
            preview(R.id.repeat_count, repeatCountText(howMany))
        }

        override fun onCancel(fragment: DialogFragment) = dismiss(fragment)
    }

    private val repeatIntervalListener = object : RepeatIntervalDialog.Listener {
        override fun onSelected(dialog: DialogFragment, interval: Int) {
            dismiss(dialog)
            // Changes only the field and the preview; the value is stored by save.
            repeatInterval = interval
            preview(R.id.repeat_interval, repeatIntervalText(interval))
        }

        override fun onCancelled(dialog: DialogFragment) = dismiss(dialog)
    }

    // ------------------------------------------------------------------------------------------
    // Triggers
    // ------------------------------------------------------------------------------------------

    /** The alert's triggers, one row each, between the trigger title and the "add" row. */
    private inner class TriggerAdapter : BaseAdapter() {
        override fun getCount() = triggers.size
        override fun getItem(position: Int): Any = triggers[position]
        override fun getItemId(position: Int) = position.toLong()
        /**
         * Builds a fresh row on every call. Its id sends a tap to removal in onListItemClick, and
         * its tag holds the index to remove.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val trigger = triggers[position]
            // A trigger with no value, such as priority, shows an empty preview.
            val row = RowViews.textRow(requireActivity(), triggerLabel(trigger.type), trigger.value ?: "", R.string.hint_remove_trigger)
            row.id = R.id.alert_trigger
            row.tag = position
            return row
        }
    }

    private fun addTrigger(type: Int, value: String?) {
        // Clearing the kind first means every finished trigger flow ends back in name mode. The
        // value is trimmed, and null stays null.
        pendingTriggerType = -1
        triggers.add(Trigger(type, value?.trim()))
        // Refreshes the nested list, so the new trigger row appears just above the add row.
        triggerAdapter.notifyDataSetChanged()
    }

    private fun askTriggerValue(type: Int) {
        // Setting the kind here makes textListener add the typed text as a trigger of this kind,
        // not as the name.
        pendingTriggerType = type
        showDialog(textPrompt(textListener, getString(triggerLabel(type)), "", 0), TAG_TEXT)
    }

    /** The address book's e-mail addresses (e-mail alerts) or phone numbers (SMS alerts). */
    private fun pickContact() {
        // SMS alerts pick a phone number; e-mail alerts pick an e-mail address.
        val uri = if (messageType == 1) ContactsContract.CommonDataKinds.Phone.CONTENT_URI else ContactsContract.CommonDataKinds.Email.CONTENT_URI
        try {
            // The result comes back in onActivityResult under RC_CONTACT.
            startActivityForResult(Intent(Intent.ACTION_PICK, uri), RC_CONTACT)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            // When the pick can't start, the sender is asked for as typed text instead.
            askTriggerValue(pendingTriggerType)
        }
    }

    private fun onContactPicked(uri: Uri) {
        // Reads the same kind of data the picker was opened for, from the one data row the picked
        // URI names.
        val column = if (messageType == 1) ContactsContract.CommonDataKinds.Phone.NUMBER else ContactsContract.CommonDataKinds.Email.ADDRESS
        try {
            requireActivity().contentResolver.query(uri, arrayOf(column), null, null, null)?.use {
                // An empty result or a null value adds no trigger.
                if (it.moveToFirst() && !it.isNull(0)) {
                    addTrigger(pendingTriggerType, it.getString(0))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            Toaster.showError(activity)
        }
    }

    // ------------------------------------------------------------------------------------------
    // Load and save
    // ------------------------------------------------------------------------------------------

    private fun load() {
        val resolver = requireActivity().contentResolver
        // Reads the whole row. Columns are looked up by name, so a missing column throws.
        resolver.query(AlertUris.getAlertTableUri(), null, "_id=?", arrayOf(alertId), null)?.use { c ->
            if (!c.moveToFirst()) {
                // An id with no row turns this into a new alert: alertId goes null so save
                // inserts, and the return leaves load before triggers are read.
                alertId = null
                return
            }
            profileId = c.getString(c.getColumnIndexOrThrow("profile_id"))
            messageType = c.getInt(c.getColumnIndexOrThrow("messageType"))
            name = c.getString(c.getColumnIndexOrThrow("name"))
            enabled = c.getInt(c.getColumnIndexOrThrow("enabled")) == 1
            overrideSilent = c.getInt(c.getColumnIndexOrThrow("overrideSilent")) == 1
            repeat = c.getInt(c.getColumnIndexOrThrow("repeat")) == 1
            repeatCount = c.getInt(c.getColumnIndexOrThrow("repeatCount"))
            repeatInterval = c.getInt(c.getColumnIndexOrThrow("repeatInterval"))
            triggerMode = c.getInt(c.getColumnIndexOrThrow("trigger_mode"))
            // The sound columns come from a second query of the same row.
            readSound()
        }
        // Sorted by fireOrder, so the list comes back in the 1..n order save wrote; index 0 and 1
        // follow the projection.
        resolver.query(AlertUris.getTriggerTableUri(), arrayOf("triggerType", "triggerValue"), "alert_id=?", arrayOf(alertId), "fireOrder ASC")?.use { c ->
            while (c.moveToNext()) {
                triggers.add(Trigger(c.getInt(0), c.getString(1)))
            }
        }
    }

    /** The sound columns, which the sound screen writes to the row itself. */
    private fun readSound() {
        // Also runs on return from the sound screen, which has written these columns. With no row,
        // the fields keep their values.
        requireActivity().contentResolver.query(AlertUris.getAlertTableUri(), arrayOf("displayName", "soundType", "soundFile"), "_id=?", arrayOf(alertId), null)?.use { c ->
            if (c.moveToFirst()) {
                soundName = c.getString(0)
                soundType = c.getInt(1)
                soundPath = c.getString(2)
            }
        }
    }

    /** Writes the row (inserted when new) and replaces its triggers; false when that failed. */
    private fun save(): Boolean {
        val resolver = requireActivity().contentResolver
        // Holds only the columns this screen edits, so an update leaves the sound and speech
        // columns of a stored row alone.
        val values = ContentValues()
        values.put("name", name)
        values.put("enabled", if (enabled) 1 else 0)
        values.put("overrideSilent", if (overrideSilent) 1 else 0)
        values.put("repeat", if (repeat) 1 else 0)
        values.put("repeatCount", repeatCount)
        values.put("repeatInterval", repeatInterval)
        // Written from the list size, e.g. 3 for three triggers, which is also how many rows are
        // inserted below.
        values.put("trigger_count", triggers.size)
        values.put("trigger_mode", triggerMode)
        if (alertId == null) {
            values.put("profile_id", profileId)
            values.put("messageType", messageType)
            // A new alert is neither the profile's default (type 1) nor ahead of the others.
            values.put("type", 0)
            // Places the alert after the profile's existing alerts of this message type: with 4
            // already stored, the new one gets fireOrder 5.
            values.put("fireOrder", countAlerts() + 1)
            values.put("displayName", soundName)
            values.put("soundType", soundType)
            values.put("soundFile", soundPath)
            // A null URI counts as failure. Otherwise the new _id is the URI's last segment, so
            // every later save updates this row.
            val uri = resolver.insert(AlertUris.getAlertTableUri(), values) ?: return false
            alertId = uri.lastPathSegment
        } else if (resolver.update(AlertUris.getAlertTableUri(), values, "_id=?", arrayOf(alertId)) != 1) {
            return false
        }
        // All old trigger rows are deleted and the list is written again, so removals and
        // reordering need no matching against the stored rows.
        resolver.delete(AlertUris.getTriggerTableUri(), "alert_id=?", arrayOf(alertId))
        triggers.forEachIndexed { i, trigger ->
            val row = ContentValues()
            row.put("alert_id", alertId)
            row.put("triggerType", trigger.type)
            row.put("triggerValue", trigger.value)
            // Numbered from 1: the list [sender, subject] is stored as fireOrder 1 and 2, the
            // order load reads back.
            row.put("fireOrder", i + 1)
            resolver.insert(AlertUris.getTriggerTableUri(), row)
        }
        return true
    }

    /**
     * Counts alerts of the same profile and message type; a null cursor counts as 0.
     */
    private fun countAlerts(): Int =
        requireActivity().contentResolver.query(AlertUris.getAlertTableUri(), arrayOf("_id"), "profile_id=? AND messageType=?",
            arrayOf(profileId, messageType.toString()), null)?.use { it.count } ?: 0

    private fun saveAndFinish() {
        // A name is needed before anything is stored.
        if (TextUtils.isEmpty(name)) {
            Toaster.show(activity, getString(R.string.alert_name_missing), android.widget.Toast.LENGTH_SHORT)
            return
        }
        if (!save()) {
            Toaster.showError(activity)
            return
        }
        Toaster.show(activity, getString(R.string.saved), android.widget.Toast.LENGTH_SHORT)
        // Runs only after a successful save, before the screen closes.
        ActivityIntents.refreshAlerts(requireActivity().applicationContext)
        requireActivity().finish()
    }

    /** The sound screen stores the sound in the alert's row, so a new alert is stored first. */
    private fun openSoundPicker() {
        // A new alert is stored first, with the same name check as the save item, because the
        // sound screen writes to an existing row. After that alertId is set and the save item
        // updates instead of inserting.
        if (alertId == null) {
            if (TextUtils.isEmpty(name)) {
                Toaster.show(activity, getString(R.string.alert_name_missing), android.widget.Toast.LENGTH_SHORT)
                return
            }
            if (!save()) {
                Toaster.showError(activity)
                return
            }
        }
        val extras = Bundle()
        extras.putString("id", alertId)
        extras.putInt("alert_type", messageType)
        extras.putString("name", soundName)
        extras.putInt("type", soundType)
        // The sound screen starts from the current sound and the alert's message type.
        extras.putString("path", soundPath)
        // The sound screen writes the speech columns back with the sound: hand it the stored ones.
        requireActivity().contentResolver.query(AlertUris.getAlertTableUri(), null, "_id=?", arrayOf(alertId), null)?.use { c ->
            if (c.moveToFirst()) {
                extras.putString("tts_before", c.getString(c.getColumnIndexOrThrow("ttsBefore")))
                extras.putInt("tts_read_sender", c.getInt(c.getColumnIndexOrThrow("ttsReadSender")))
                extras.putString("tts_pre_sender", c.getString(c.getColumnIndexOrThrow("ttsPreSender")))
                extras.putInt("tts_read_subject", c.getInt(c.getColumnIndexOrThrow("ttsReadSubject")))
                extras.putString("tts_pre_subject", c.getString(c.getColumnIndexOrThrow("ttsPreSubjecct")))
                extras.putInt("tts_read_body", c.getInt(c.getColumnIndexOrThrow("ttsReadBody")))
                extras.putString("tts_pre_body", c.getString(c.getColumnIndexOrThrow("ttsPreBody")))
                extras.putInt("tts_body_n", c.getInt(c.getColumnIndexOrThrow("ttsBodyN")))
                extras.putString("tts_after", c.getString(c.getColumnIndexOrThrow("ttsAfter")))
                extras.putString("vibrate_id", c.getString(c.getColumnIndexOrThrow("vibrateId")))
                extras.putInt("vibrate_on_sound", c.getInt(c.getColumnIndexOrThrow("vibrateOnSound")))
            }
        }
        val intent = Intent()
        intent.component = ComponentName(requireActivity(), ChooseSoundActivity::class.java)
        intent.putExtras(extras)
        // On return, onActivityResult rereads the sound from the row whatever the result code.
        startActivityForResult(intent, RC_SOUND)
    }

    // ------------------------------------------------------------------------------------------
    // Rows
    // ------------------------------------------------------------------------------------------

    private fun preview(rowId: Int, text: String?) {
        // Looks the row up by its id in the adapter; if the row or its preview view is missing,
        // nothing changes.
        adapter.findViewByRowId(rowId)?.findViewById<TextView>(R.id.txt_preview)?.text = text
    }

    private fun checkRow(rowId: Int, label: Int, hint: Int, checked: Boolean) {
        val row = RowViews.checkRow(requireActivity(), label, hint)
        row.id = rowId
        row.findViewById<CompoundButton>(R.id.chk).isChecked = checked
        adapter.addView(row, true)
    }

    private fun textRow(rowId: Int, label: Int, preview: String?, hint: Int) {
        val row = RowViews.textRow(requireActivity(), label, preview, hint)
        row.id = rowId
        adapter.addView(row, true)
    }

    /**
     * Row order: enabled, name, divider, trigger header, the trigger rows, add trigger, the
     * trigger mode row, divider, sound, override silent, repeat, count, interval, divider.
     */
    private fun buildRows() {
        if (built) return
        built = true
        checkRow(R.id.enabled, R.string.enabled, R.string.hint_alert_enabled, enabled)
        textRow(R.id.alert_name, R.string.alert_name, name, R.string.hint_alert_name)
        adapter.addHeader(RowViews.divider(requireActivity()))
        adapter.addHeader(RowViews.header(requireActivity(), R.string.triggers))
        adapter.addAdapter(triggerAdapter)
        textRow(R.id.add_trigger, R.string.add_trigger, "", R.string.hint_add_trigger)
        val modeRow = LayoutInflater.from(requireActivity()).inflate(R.layout.row_trigger_mode, null, false)
        // Checked means 1, so every trigger must match.
        modeRow.findViewById<CompoundButton>(R.id.chk).isChecked = triggerMode == 1
        adapter.addView(modeRow, true)
        adapter.addHeader(RowViews.divider(requireActivity()))
        // A new alert shows AppConstants.DEFAULT_SOUND_NAME here until the sound screen writes the
        // row.
        textRow(R.id.sound, R.string.sound, soundName, R.string.hint_alert_sound)
        checkRow(R.id.override_silent, R.string.override_silent, R.string.hint_override_silent, overrideSilent)
        checkRow(R.id.alert_repeat, R.string.repeat_alert, R.string.hint_repeat_alert, repeat)
        textRow(R.id.repeat_count, R.string.dialog_repeat_count_title, repeatCountText(repeatCount), R.string.hint_repeat_count)
        textRow(R.id.repeat_interval, R.string.dialog_repeat_interval_title, repeatIntervalText(repeatInterval), R.string.hint_repeat_interval)
        adapter.addHeader(RowViews.divider(requireActivity()))
    }

    /** Flips the row's box and returns the new state. */
    private fun toggle(row: View): Boolean {
        val chk = row.findViewById<CompoundButton>(R.id.chk)
        chk.isChecked = !chk.isChecked
        return chk.isChecked
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        when (v.id) {
            // Check rows only flip their field; the value is stored by save.
            R.id.enabled -> enabled = toggle(v)
            R.id.override_silent -> overrideSilent = toggle(v)
            R.id.alert_repeat -> repeat = toggle(v)
            R.id.trigger_mode -> triggerMode = if (toggle(v)) 1 else 0
            R.id.alert_name -> {
                // Name mode, so textListener stores the typed text as the name. The prompt starts
                // with the current name, or empty.
                pendingTriggerType = -1
                showDialog(textPrompt(textListener, getString(R.string.alert_name), name ?: "", 0), TAG_TEXT)
            }
            R.id.add_trigger ->
                if (messageType == 1) {
                    showDialog(SmsTriggerDialog.factory.create(smsTriggerListener), TAG_TRIGGER)
                } else {
                    showDialog(TriggerDialogFragment.Companion.create(triggerListener), TAG_TRIGGER)
                }
            R.id.alert_trigger -> {
                // The tag is the trigger's index from TriggerAdapter.getView. The refresh rebuilds
                // the rows, so later rows get their new indexes as tags.
                triggers.removeAt(v.tag as Int)
                triggerAdapter.notifyDataSetChanged()
            }
            R.id.sound -> openSoundPicker()
            R.id.repeat_count -> showDialog(RepeatCountDialog.Companion.create(repeatCountListener), TAG_REPEAT_COUNT)
            R.id.repeat_interval -> showDialog(RepeatIntervalDialog.factory.create(repeatIntervalListener), TAG_REPEAT_INTERVAL)
        }
    }

    // ------------------------------------------------------------------------------------------
    // Dialogs
    // ------------------------------------------------------------------------------------------

    private fun dismiss(dialog: DialogFragment?) {
        try {
            // Dismissing can throw, for example once the state is saved; the error is only
            // printed.
            dialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Compared by identity, so dismissing a dialog that has been replaced leaves the newer one
        // in currentDialog.
        if (dialog === currentDialog) currentDialog = null
    }

    private fun showDialog(dialog: DialogFragment, tag: String) {
        // Only one dialog is open at a time: the previous one closes first.
        dismiss(currentDialog)
        currentDialog = dialog
        try {
            // The fixed tag is what restoreDialogs searches for; a failed show is only logged.
            dialog.show(requireActivity().supportFragmentManager.beginTransaction(), tag)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /** The dialogs come back after a recreation without their listeners: hand them over again. */
    private fun restoreDialogs() {
        // The listeners are fields of this instance, so each restored dialog is pointed at the new
        // fragment's listener; the safe casts skip tags that are missing or hold another type.
        val fm = requireActivity().supportFragmentManager
        (fm.findFragmentByTag(TAG_TEXT) as? TextDialog)?.setListener(textListener)
        // Both trigger dialogs share TAG_TRIGGER, so the type found decides which listener goes
        // back.
        when (val trigger = fm.findFragmentByTag(TAG_TRIGGER)) {
            is TriggerDialogFragment -> trigger.setListener(triggerListener)
            is SmsTriggerDialog -> trigger.setListener(smsTriggerListener)
        }
        (fm.findFragmentByTag(TAG_SENDER) as? SenderChoiceDialog)?.setListener(senderListener)
        (fm.findFragmentByTag(TAG_REPEAT_COUNT) as? RepeatCountDialog)?.setListener(repeatCountListener)
        (fm.findFragmentByTag(TAG_REPEAT_INTERVAL) as? RepeatIntervalDialog)?.setListener(repeatIntervalListener)
    }

    // ------------------------------------------------------------------------------------------
    // Life cycle
    // ------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (savedInstanceState != null) {
            // After a recreation, the saved fields take the place of the arguments and the
            // provider, so unsaved edits survive. restoreDialogs comes after, because its
            // listeners act on these fields.
            restoreState(savedInstanceState)
            restoreDialogs()
            return
        }
        val args = arguments
        // Read as any value and turned into text, so an id put as a number or as a string both
        // work.
        alertId = args?.get("id")?.toString()
        profileId = args?.getString("profile_id")
        // A missing message_type means e-mail (0).
        messageType = args?.getInt("message_type", 0) ?: 0
        soundName = AppConstants.DEFAULT_SOUND_NAME
        // A new alert starts with the default sound; an existing one gets its own from load.
        soundPath = AppConstants.DEFAULT_SOUND_PATH
        if (alertId != null) {
            load()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.list, container, false)

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AppCompatActivity?)?.supportActionBar?.setTitle(R.string.edit_alert)
        listView.setSelector(android.R.color.transparent)
        // The rows take their previews from the fields, which onCreate has filled by now.
        buildRows()
        listAdapter = adapter
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_alert_edit, menu)
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> requireActivity().finish()
            // Save checks the name first and stays on the screen if anything fails.
            R.id.menu_save -> saveAndFinish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RC_SOUND -> {
                // Rereads whatever the result code, since the sound screen may have written the
                // row.
                readSound()
                preview(R.id.sound, soundName)
            }
            RC_CONTACT -> {
                val uri = data?.data
                // A cancelled pick, or one with no data, drops the pending trigger kind.
                if (resultCode == Activity.RESULT_OK && uri != null) onContactPicked(uri) else pendingTriggerType = -1
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("id", alertId)
        outState.putString("profile_id", profileId)
        outState.putInt("message_type", messageType)
        outState.putString("name", name)
        outState.putBoolean("enabled", enabled)
        outState.putBoolean("override_silent", overrideSilent)
        outState.putBoolean("repeat", repeat)
        outState.putInt("repeat_count", repeatCount)
        outState.putInt("repeat_interval", repeatInterval)
        outState.putInt("trigger_mode", triggerMode)
        outState.putString("sound_name", soundName)
        outState.putInt("sound_type", soundType)
        outState.putString("sound_path", soundPath)
        // Triggers are saved as two parallel arrays, types and values, with null values kept in
        // their places.
        outState.putIntArray("trigger_types", triggers.map { it.type }.toIntArray())
        outState.putStringArray("trigger_values", triggers.map { it.value }.toTypedArray())
        outState.putInt("pending_trigger_type", pendingTriggerType)
    }

    private fun restoreState(state: Bundle) {
        alertId = state.getString("id")
        profileId = state.getString("profile_id")
        messageType = state.getInt("message_type")
        name = state.getString("name")
        enabled = state.getBoolean("enabled")
        overrideSilent = state.getBoolean("override_silent")
        repeat = state.getBoolean("repeat")
        repeatCount = state.getInt("repeat_count")
        repeatInterval = state.getInt("repeat_interval")
        triggerMode = state.getInt("trigger_mode")
        soundName = state.getString("sound_name")
        soundType = state.getInt("sound_type")
        soundPath = state.getString("sound_path")
        val types = state.getIntArray("trigger_types") ?: IntArray(0)
        // If no values were saved, every restored trigger gets null: two saved types give two
        // triggers with no value.
        val values = state.getStringArray("trigger_values") ?: arrayOfNulls(types.size)
        types.forEachIndexed { i, type -> triggers.add(Trigger(type, values[i])) }
        // Brings back a trigger flow still in progress, such as a contact pick that outlived the
        // fragment.
        pendingTriggerType = state.getInt("pending_trigger_type", -1)
    }

    companion object {
        private val TAG = AlertEditFragment::class.java.name
        /**
         * Request codes that onActivityResult tells apart.
         */
        private const val RC_SOUND = 1
        private const val RC_CONTACT = 2
        /**
         * Dialog tags used by showDialog and searched for by restoreDialogs; the e-mail and SMS
         * trigger dialogs share TAG_TRIGGER.
         */
        private const val TAG_TEXT = "alert_text_dialog"
        private const val TAG_TRIGGER = "alert_trigger_dialog"
        private const val TAG_SENDER = "alert_sender_dialog"
        private const val TAG_REPEAT_COUNT = "alert_repeat_count_dialog"
        private const val TAG_REPEAT_INTERVAL = "alert_repeat_interval_dialog"
    }
}
