/*
 * Row built on BaseRow whose content is the row_alert layout, inflated into the row itself during
 * construction; it adds no other behavior.
 */
package com.pelvofen.mailapplib.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.pelvofen.mailapplib.R
import widgets.BaseRow

class AlertRow(context: Context, attrs: AttributeSet?) : BaseRow(context, attrs) {
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.row_alert, this)
    }
}
