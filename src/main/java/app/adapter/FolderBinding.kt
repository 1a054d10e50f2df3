package app.adapter

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListAdapter

/**
 * The adapter of a settings list: single rows (headers, dividers, setting rows) and whole
 * adapters (rows that come and go, e.g. RowAdapter) strung together in the order they are added.
 * Rows are built by the screen once and never recycled.
 */
open class FolderBinding : BaseAdapter() {

    private class Row(val view: View, val enabled: Boolean)

    /** Each piece is a Row or a ListAdapter. */
    private val pieces = ArrayList<Any>()

    private val observer = object : DataSetObserver() {
        override fun onChanged() {
            notifyDataSetChanged()
        }

        override fun onInvalidated() {
            notifyDataSetInvalidated()
        }
    }

    /** A row that can't be clicked, e.g. a section title or a divider. */
    fun addHeader(view: View?) {
        addView(view, false)
    }

    fun addView(view: View?, enabled: Boolean) {
        if (view == null) return
        pieces.add(Row(view, enabled))
        notifyDataSetChanged()
    }

    fun addAdapter(adapter: ListAdapter?) {
        if (adapter == null) return
        pieces.add(adapter)
        adapter.registerDataSetObserver(observer)
        notifyDataSetChanged()
    }

    /** The single row that was given this view id, or null. */
    fun findViewByRowId(id: Int): View? {
        for (piece in pieces) {
            if (piece is Row && piece.view.id == id) {
                return piece.view
            }
        }
        return null
    }

    /** Calls block with the piece that holds list position, and the position inside that piece. */
    private fun <T> at(position: Int, block: (Any, Int) -> T): T {
        var rest = position
        for (piece in pieces) {
            val size = if (piece is ListAdapter) piece.count else 1
            if (rest < size) {
                return block(piece, rest)
            }
            rest -= size
        }
        throw IndexOutOfBoundsException("position $position, count $count")
    }

    override fun getCount(): Int = pieces.sumOf { if (it is ListAdapter) it.count else 1 }

    override fun getItem(position: Int): Any? = at(position) { piece, i -> if (piece is ListAdapter) piece.getItem(i) else (piece as Row).view }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun areAllItemsEnabled(): Boolean = false

    override fun isEnabled(position: Int): Boolean = at(position) { piece, i -> if (piece is ListAdapter) piece.isEnabled(i) else (piece as Row).enabled }

    override fun getItemViewType(position: Int): Int = IGNORE_ITEM_VIEW_TYPE

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        at(position) { piece, i -> if (piece is ListAdapter) piece.getView(i, null, parent) else (piece as Row).view }
}
