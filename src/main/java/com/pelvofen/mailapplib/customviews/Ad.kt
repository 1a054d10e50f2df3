/*
 * Inflates the ad layout into itself and handles taps on the whole view by starting an ACTION_VIEW
 * intent for the URL returned by AppConstants.getAdUrl().
 */
package com.pelvofen.mailapplib.customviews

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import app.backup.AppConstants
import com.pelvofen.mailapplib.R

class Ad(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.ad, this)

        // The listener is on this container, so a tap on any inflated child that does not handle
        // clicks itself opens the link.
        setOnClickListener { view -> openAdLink(context, view) }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openAdLink(context: Context, view: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(AppConstants.getAdUrl())
        context.startActivity(intent)
    }
}
