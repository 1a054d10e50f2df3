/*
 * Draws a horizontal row of indicator lights, one per addLight call, where the selected light
 * shows the on image; selectLight moves the on image to another light, and clearLights empties the
 * row and resets the selection to the first light.
 */
package com.obtetra.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.obtetra.R
import logging.Logger
import ui.Dimensions

class RadioLight(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var selectedIndex = 0

    init {
        gravity = Gravity.CENTER_HORIZONTAL
    }

    fun addLight() {
        val light = ImageView(context)
        val count = childCount
        // The first light starts on but invisible, so a row of one shows no indicator; adding the
        // second light makes the first one visible.
        if (count == 0) {
            light.setImageResource(R.drawable.radio_light_on)
            light.visibility = INVISIBLE
        } else if (count == 1) {
            val secondLight = getChildAt(0) as ImageView
            secondLight.visibility = VISIBLE
            light.setImageResource(R.drawable.radio_light_off)
        } else light.setImageResource(R.drawable.radio_light_off)
        light.setPadding(Dimensions.toPixels(context, 10.0f), 0, 0, 0)
        addView(light)
    }

    fun selectLight(position: Int) {
        Logger.assertTrue(position < childCount)
        // Only the previously selected light is switched off, so selectedIndex must always match
        // the light that is currently on.
        val selectedLight = getChildAt(selectedIndex) as ImageView
        val newLight = getChildAt(position) as ImageView
        selectedLight.setImageResource(R.drawable.radio_light_off)
        newLight.setImageResource(R.drawable.radio_light_on)
        selectedIndex = position
    }

    fun clearLights() {
        removeAllViews()
        selectedIndex = 0
    }
}
