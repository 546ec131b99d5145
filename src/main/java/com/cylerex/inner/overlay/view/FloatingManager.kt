package com.cylerex.inner.overlay.view

import com.cylerex.inner.overlay.AppContextProvider

object FloatingManager {
    /**
     * Packages in which a running capture goes on: this app's own, whose result and permission
     * screens come to the front during a translation.
     */
    fun mediaProjectionPackageList(): List<String> =
        listOfNotNull(AppContextProvider.appContext?.packageName)
}
