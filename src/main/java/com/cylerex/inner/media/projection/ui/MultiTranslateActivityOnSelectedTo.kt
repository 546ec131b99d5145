/*
 * Forwards translation callbacks to the activity, tagging finished results with the language code
 * fixed at construction instead of a global setting.
 */
package com.cylerex.inner.media.projection.ui

import com.cylerex.inner.ITranslateCallback

internal class MultiTranslateActivityOnSelectedTo(
    private val activity: MultiTranslateActivity,
    private val toLanguageCode: String
) : ITranslateCallback {
    override fun onStartTranslate() {
        activity.startTranslateLoading()
    }

    override fun onDoneTranslate(success: Boolean, noteList: java.util.ArrayList<MultiViewItem>?) {
        activity.startTranslateDone(success, noteList, toLanguageCode)
    }

    override fun onCancel() {
        // Skips finish when the activity is already finishing.
        if (!activity.isFinishing) {
            activity.finish()
        }
    }
}
