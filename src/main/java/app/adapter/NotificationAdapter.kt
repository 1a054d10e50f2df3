package app.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import app.backup.ActivityIntents.RowViews
import com.pelvofen.mailapplib.R

/**
 * The notification choices of one alert (tray, popup, accessory), shown under its "override
 * notifications" row while the override is on. Each setter stores the choice and redraws the rows.
 */
class NotificationAdapter(
    context: Context?,
    private val rows: ArrayList<AbstractRow>,
    private var showSystemTray: Boolean,
    private var showPopup: Boolean,
    private var showAccessory: Boolean
) : RowAdapter(context, rows, 3) {

    init {
        rows.add(CheckRow(R.id.system_tray_notifications, R.string.system_tray, R.string.hint_alert_system_tray) { showSystemTray })
        rows.add(CheckRow(R.id.popup_notifications, R.string.popup_notifications, R.string.hint_alert_popup) { showPopup })
        rows.add(CheckRow(R.id.accessory, R.string.accessory, R.string.hint_alert_accessory) { showAccessory })
    }

    private class CheckRow(id: Int, private val label: Int, private val hint: Int, private val checked: () -> Boolean) : AbstractRow(id) {
        override fun build(context: Context): View {
            val row = RowViews.checkRow(context, label, hint)
            row.findViewById<CompoundButton>(R.id.chk).isChecked = checked()
            return row
        }
    }

    /** Shows the rows while the alert overrides the app's notification settings. */
    fun setOverrideNotifications(override: Boolean, notify: Boolean) {
        updateState(override, notify)
    }

    fun setShowSystemTray(show: Boolean) {
        showSystemTray = show
        notifyDataSetChanged()
    }

    fun setShowPopup(show: Boolean) {
        showPopup = show
        notifyDataSetChanged()
    }

    fun setShowAccessory(show: Boolean) {
        showAccessory = show
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = rows[position]
        return super.getView(position, row.build(parent.context).apply { id = row.id }, parent)
    }
}
