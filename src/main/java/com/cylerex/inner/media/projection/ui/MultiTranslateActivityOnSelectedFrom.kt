/*
 * Forwards translation callbacks to the activity, tagging finished results with the global target
 * language and finishing the activity on cancel.
 */
package com.cylerex.inner.media.projection.ui

import com.cylerex.inner.ITranslateCallback
import com.cylerex.open.global.GlobalTranslateApi

internal class MultiTranslateActivityOnSelectedFrom(private val activity: MultiTranslateActivity) : ITranslateCallback {
    override fun onStartTranslate() {
        activity.startTranslateLoading()
    }

    override fun onDoneTranslate(success: Boolean, noteList: java.util.ArrayList<MultiViewItem>?) {
        // Falls back to "en" when no global target language is set.
        val targetCode = GlobalTranslateApi.getTargetLanguage() ?: "en"
        activity.startTranslateDone(success, noteList, targetCode)
    }

    override fun onCancel() {
        if (!activity.isFinishing) {
            activity.finish()
        }
    }
}
