package ui

import android.content.Context
import android.util.TypedValue

/**
 * Converts density-independent sizes to pixels for views built in code (RadioLight's spacing).
 */
object Dimensions {
    @JvmStatic
    fun toPixels(context: Context, dp: Float): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics))
}
