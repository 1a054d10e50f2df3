/*
 * Shows a centered "current/total" page counter inflated from the page_index layout; callers grow
 * the total with addPage and move the position with setPage, and each call rewrites the text at
 * once.
 */
package com.obtetra.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.obtetra.R

class PageIndex(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var pageCount = 0
    private var currentPage = 1

    init {
        gravity = Gravity.CENTER_HORIZONTAL
        addView(
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.page_index, null
            ) as ViewGroup
        )
    }

    private fun updatePageText() {
        // The current page starts at 1 and is never clamped to the count, so after three addPage
        // calls and setPage(2) the text reads "2/3".
        val text = String.format("%1\$d/%2\$d", currentPage, pageCount)
        val countView: TextView =
            findViewById(R.id.txt_page_index)
        countView.text = text
    }

    fun addPage() {
        pageCount++
        updatePageText()
    }

    fun setPage(newPage: Int) {
        currentPage = newPage
        updatePageText()
    }
}
