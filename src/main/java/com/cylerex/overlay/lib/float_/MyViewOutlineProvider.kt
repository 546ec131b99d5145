package com.cylerex.overlay.lib.float_

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Rounded outline that clips the view, inset by [inset] pixels on every side.
 */
class MyViewOutlineProvider(private val radius: Float, private val inset: Int = 0) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(inset, inset, view.width - inset, view.height - inset, radius)
    }

    fun outline(view: View) {
        view.outlineProvider = this
        view.clipToOutline = true
    }
}

fun outline(provider: MyViewOutlineProvider, view: View) {
    provider.outline(view)
}
