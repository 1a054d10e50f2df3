package app.adapter

import android.content.Context
import android.view.View

/**
 * A row that a RowAdapter piece builds itself, e.g. the tray / popup / accessory choices under an
 * alert's "override notifications" row. The list's click handler tells rows apart by the view id.
 */
abstract class AbstractRow(val id: Int) {

    /** The row's view, showing the current state; the adapter gives it the id. */
    abstract fun build(context: Context): View
}
