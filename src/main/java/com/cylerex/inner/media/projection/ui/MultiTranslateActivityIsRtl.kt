/*
 * Reports whether the default locale lays text out right to left, checked anew on each call.
 */
package com.cylerex.inner.media.projection.ui

import android.text.TextUtils
import android.view.View

import java.util.Locale

internal val MultiTranslateActivityIsRtl:() -> Boolean = {
    TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}
