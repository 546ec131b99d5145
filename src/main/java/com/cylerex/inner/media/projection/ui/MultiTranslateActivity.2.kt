package com.cylerex.inner.media.projection.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat
import com.cylerex.open.global.GlobalTranslateApi

internal const val BROADCAST_ACTION_FLOATING_FINISH_MULTI = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"

private const val BROADCAST_ACTION_FLOATING_EXIT_MULTI = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"

private const val EXTRA_NODES: String = "nodes"

private const val EXTRA_CROPED_STATUS_BAR: String = "isCropStatusBar"

private const val EXTRA_ORIENTATION_PORTRAIT: String = "orientation_portrait"

private const val EXTRA_ACCESSIBILITY_FROM: String = "is_accessibility_from"

private const val HT_PKG_NAME = "com.zaz.translate"

/**
 * Extras carry the list and flags; orientation is sampled from this caller's configuration at
 * launch time, not in the target activity.
 */
fun Context.startMultiTranslateActivity(nodes: ArrayList<MultiViewItem>,
                                        isCropStatusBar: Boolean = false,
                                        isFromAccessibility: Boolean = false) {
    val intent = Intent(this, MultiTranslateActivity::class.java)
    intent.putExtra(EXTRA_NODES, nodes)
    intent.putExtra(EXTRA_CROPED_STATUS_BAR, isCropStatusBar)
    intent.putExtra(EXTRA_ACCESSIBILITY_FROM, isFromAccessibility)
    intent.putExtra(EXTRA_ORIENTATION_PORTRAIT, isOrientationPortrait())
    // Needed because callers may be a service or application context, which cannot start an
    // activity without a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

internal fun Activity.setDarkStatusBar(isLight: Boolean, fitSystemWindow: Boolean = true) {
    val window: Window = this.window ?: return
    val decorView = window.decorView
    // Only when not fitting system windows does content extend under a transparent status bar;
    // otherwise window flags are left as they are.
    if (!fitSystemWindow) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }
    val controller = ViewCompat.getWindowInsetsController(decorView)
    // Without a controller, light icons can only be set through the flag on API 23+, and nothing
    // clears it when isLight is false.
    if (controller == null) {
        // No insets controller available: fall back to system UI flags
        if (isLight && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val vis = window.decorView.systemUiVisibility
            window.decorView.systemUiVisibility = vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    } else {
        controller.isAppearanceLightStatusBars = isLight
    }
}

internal fun Context.isDarkTheme(): Boolean {
    // Masking keeps only the night bits of uiMode, so an undefined night mode counts as not dark.
    val flag = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    return flag == Configuration.UI_MODE_NIGHT_YES
}

internal fun Context.isOrientationPortrait(): Boolean {
    return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}

/**
 * Text and translation are URI-encoded but from and to are inserted raw, so they must already be
 * URL-safe language codes.
 */
internal fun Context.toHiTranslate(text: String, from: String, to: String, translate: String) {
    try {
        val url = "hitranslate://$HT_PKG_NAME/dictionaryv2?text=${Uri.encode(text)}&from=${from}&to=${to}&translate=${Uri.encode(translate)}"
        GlobalTranslateApi.callback(101, url)
    } catch (e: Exception) {
        e.printStackTrace()
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse("market://details?id=${HT_PKG_NAME}")

            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
