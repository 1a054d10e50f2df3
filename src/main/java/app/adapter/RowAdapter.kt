package app.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * A piece of a settings list (see FolderBinding) whose rows are shown or hidden together, e.g. the
 * do-not-disturb time row under its toggle. It shows rowCount rows while shown and none while
 * hidden. Subclasses build each row in getView and pass it to super.getView, which returns it.
 */
open class RowAdapter(val context: Context?, private val items: List<*>, private val rowCount: Int) : BaseAdapter() {

    private var shown = true

    /** Shows or hides the rows; with notify the list that holds this adapter is told at once. */
    fun updateState(shown: Boolean, notify: Boolean) {
        this.shown = shown
        if (notify) {
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int = if (shown) rowCount else 0

    override fun getItem(position: Int): Any? = items.getOrNull(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = convertView ?: View(context)
}
