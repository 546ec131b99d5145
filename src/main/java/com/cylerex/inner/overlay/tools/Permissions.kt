package com.cylerex.inner.overlay.tools

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.cylerex.inner.overlay.service.AccessService

/**
 * The overlay permission is granted at install time below Android M.
 */
fun canDrawOverlays(context: Context): Boolean {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
}

/**
 * True when AccessService is switched on in the system's accessibility settings.
 */
fun isAccessibilityEnabled(context: Context): Boolean {
    val enabled = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    ) ?: return false
    val service = ComponentName(context.packageName, AccessService.accessibilityCanonicalName)
    return enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
}
