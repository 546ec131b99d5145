package com.cylerex.inner

import com.cylerex.inner.media.projection.ui.MultiViewItem

/**
 * Progress of a repeated translation on the result screen.
 */
interface ITranslateCallback {
    fun onStartTranslate()

    fun onDoneTranslate(success: Boolean, nodes: ArrayList<MultiViewItem>?)

    fun onCancel()
}
