package app.alerts.provider

import android.content.Context
import com.pelvofen.mailapplib.R

/** Names the days of a schedule's day mask (Mon = 1, Tue = 2 ... Sun = 64). */
object DayLabels {
    private val DAYS = intArrayOf(R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat, R.string.sun)

    /** The set days in week order, e.g. 21 gives "Mon, Wed, Fri"; an empty mask gives "". */
    @JvmStatic
    fun format(context: Context?, days: Int): String {
        if (context == null) return ""
        return DAYS.indices.filter { days and (1 shl it) != 0 }.joinToString(", ") { context.getString(DAYS[it]) }
    }
}
