/*
 * Parcelable record pairing a text and its screen rectangle with an optional translation and
 * status code.
 */
package com.cylerex.inner.media.projection.ui

import android.graphics.Rect
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MultiViewItem(
        val text: String, var translation: String?,
        val translateStatus: Int,
        val rect: Rect,
        var pkg: String? = null
) : Parcelable {

    companion object {
        const val TRANSLATE_STATUS_SUCCESS = 1
        const val TRANSLATE_STATUS_FAILURE = -1
    }

    /**
     * Any status other than 1, including -1, yields false.
     */
    fun isSuccess(): Boolean {
        return translateStatus == TRANSLATE_STATUS_SUCCESS
    }

}
