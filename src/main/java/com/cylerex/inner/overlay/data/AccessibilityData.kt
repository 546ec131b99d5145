package com.cylerex.inner.overlay.data

import android.content.Context
import com.cylerex.inner.overlay.AppContextProvider

private const val SP_NAME = "gt_sp_accessibility"

private const val KEY_SETUP_COUNT = "accessibility_service_setup_count"

/**
 * Counts the connections of the accessibility service across restarts and returns the new count;
 * 0 when no context is known yet.
 */
fun updateAccessibilityServiceSetupCount(): Int {
    val preferences = AppContextProvider.appContext
        ?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE) ?: return 0
    val count = preferences.getInt(KEY_SETUP_COUNT, 0) + 1
    preferences.edit().putInt(KEY_SETUP_COUNT, count).apply()
    return count
}
