/*
 * On success parses the results into the result layout; on failure fetches translated texts for
 * the target language on the IO dispatcher.
 */
package com.cylerex.inner.media.projection.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MultiTranslateActivity.startTranslateDoneAsync(
    success: Boolean,
    noteList: java.util.ArrayList<MultiViewItem>?,
    targetLanguage: String
) {
    if (success) {
        // needToast stays true only while parseNotes runs.
        needToast = true
        parseNotes(mResultGroupLayout, noteList)
        needToast = false
    } else {
        withContext(Dispatchers.IO){
            getTextsTranslate(targetLanguage)
        }
    }
}
