/*
 * Shows a "+count" label in a new TextView, applying the given color and pixel text size, and lets
 * the count be changed later through c.
 */
package com.tokenautocomplete

import android.content.Context
import android.util.TypedValue
import android.widget.TextView

class b_2(count: Int, context: Context, textColor: Int, textSize: Int, tokenHeight: Int) : g_2(TextView(context), tokenHeight) {
    @JvmField
    var n = ""

    init {
        val view = a() as TextView
        view.setTextColor(textColor)
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        c(count)
    }

    /**
     * Keeps n and the shown text in step; for example, count 3 gives "+3".
     */
    fun c(count: Int) {
        n = "+$count"
        (a() as TextView).text = n
    }
}
