/*
 * Screen measures in pixels and orientation for the menus, each read fresh from the context.
 */
package com.cylerex.inner.overlay.view.menu

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * Real width in pixels, system bars included.
 */
fun getScreenWidth(context: Context): Int {
    val metrics = DisplayMetrics()
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
    return metrics.widthPixels
}

fun isLandscape(context: Context): Boolean {
    // Compares the configuration only, so an undefined orientation gives false.
    return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
