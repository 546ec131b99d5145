/*
 * Turns a set of accessibility nodes into result items. Texts, screen bounds and packages are read
 * on the calling dispatcher and translated there. The outcome is handled on the main thread,
 * either as a failure or by opening the result screen.
 */
package com.cylerex.inner.overlay.translate

import android.graphics.Rect
import android.text.TextUtils
import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.inner.media.projection.ui.MultiViewItem
import com.cylerex.inner.media.projection.ui.startMultiTranslateActivity
import com.cylerex.inner.media.projection.widget.hideLoadingView
import com.cylerex.inner.media.projection.widget.translateFailed
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.open.global.GlobalTranslateApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Translates the collected nodes' texts in one batch, matched by index, and opens the result
 * screen over them; a missing or short answer fails the whole batch, as in BitmapToTextUtil.
 */
internal suspend fun showMultiActivity(service: AccessService, nodes: Set<AccessibilityNodeInfo>) {
    // Parallel lists filled in the set's order, so index i means the same node in each list.
    val texts = ArrayList<String>()
    val rects = ArrayList<Rect>()
    val pkgs = ArrayList<String?>()
    nodes.forEach { node ->
        val text = node.text?.toString()?.trim()
        // Blank text falls back to the trimmed description, then to "", so every node still takes
        // one slot.
        texts.add(if (text.isNullOrEmpty()) node.contentDescription?.toString()?.trim() ?: "" else text)
        rects.add(Rect().apply { node.getBoundsInScreen(this) })
        pkgs.add(node.packageName?.toString())
    }
    val translations = GlobalTranslateApi.impl?.translateText(service, texts, multiTargetLanguage())
    withContext(Dispatchers.Main) {
        // Three texts with two translations take this branch, as do a null impl and an empty node
        // set.
        if (texts.isEmpty() || translations == null || translations.size != texts.size) {
            service.hideLoadingView()
            service.translateFailed(false)
            return@withContext
        }
        val items = ArrayList<MultiViewItem>()
        texts.forEachIndexed { i, text ->
            val state = if (TextUtils.isEmpty(translations[i])) MultiViewItem.TRANSLATE_STATUS_FAILURE
            else MultiViewItem.TRANSLATE_STATUS_SUCCESS
            items.add(MultiViewItem(text, translations[i], state, rects[i], pkgs[i]))
        }
        service.startMultiTranslateActivity(items, isFromAccessibility = true)
    }
}
