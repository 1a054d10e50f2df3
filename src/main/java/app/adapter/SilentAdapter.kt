package app.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.backup.ActivityIntents.RowViews
import com.pelvofen.mailapplib.R

/**
 * The volume row of one alert (override_volume, opens the volume dialog), shown under its
 * "override silent" row while the override is on.
 */
class SilentAdapter(context: Context?, private val rows: ArrayList<AbstractRow>) : RowAdapter(context, rows, 1) {
    private var volumeText: String? = null

    init {
        rows.add(object : AbstractRow(R.id.override_volume) {
            override fun build(context: Context): View =
                RowViews.textRow(context, R.string.override_volume, volumeText, R.string.hint_override_volume)
        })
    }

    /** Shows the volume row while the alert overrides silent mode. */
    fun setOverrideSilent(override: Boolean, notify: Boolean) {
        updateState(override, notify)
    }

    /** The volume shown in the row, e.g. from ActivityIntents.volumeLabel. */
    fun setVolumeText(text: String?) {
        volumeText = text
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = rows[position]
        return super.getView(position, row.build(parent.context).apply { id = row.id }, parent)
    }
}
