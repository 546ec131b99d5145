package com.cylerex.inner.overlay.service

import androidx.lifecycle.MutableLiveData

/**
 * State of AccessService for subscribers in the host app.
 */
object AccessibilityServiceState {
    var accessibilityServiceSetupCount: Int = 0

    val isAccessibilityServiceRunning = MutableLiveData<Boolean>()
}
