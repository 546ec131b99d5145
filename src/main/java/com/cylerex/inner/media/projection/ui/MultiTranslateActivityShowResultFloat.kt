/*
 * Shows the floating result panel anchored on the bottom bar, creating its helper lazily and
 * reusing it on later calls.
 */
package com.cylerex.inner.media.projection.ui

import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.lib.float_.ResultFloatHelper
import com.cylerex.inner.overlay.translate.multiFromLanguage
import com.cylerex.inner.overlay.translate.multiTargetLanguage

internal suspend fun MultiTranslateActivity.showResultFloat(fromLanguage: String?, toLanguage: String?) {
    Log.i("testSky", "show, src:${fromLanguage}, dst:${toLanguage}, isShowed:$isShowed")
    // Does nothing unless isShowed is set, though the log above still records the attempt.
    if (!isShowed) {
        return
    }
    if (mResultFloatHelper == null) {
        mResultFloatHelper = ResultFloatHelper()
    }
    // Null languages fall back to the multi-translate defaults, and the activity receives the
    // language selection callbacks.
    mResultFloatHelper?.show(
        context = this@showResultFloat,
        view = mBottomBarGroupLayout,
        srcLanguageCode = fromLanguage ?: multiFromLanguage(),
        dstLanguageCode = toLanguage ?: multiTargetLanguage(),
        iLanguageSelectedCallback = this@showResultFloat,
        isSrcClickEnable = true
    )
}
