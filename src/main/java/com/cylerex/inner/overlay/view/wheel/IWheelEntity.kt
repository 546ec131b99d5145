/*
 * Declares the text a wheel item exposes, plus helpers that convert dp and sp to pixels using
 * system display metrics.
 */
package com.cylerex.inner.overlay.view.wheel

import android.content.res.Resources
import android.util.TypedValue

/** 轮盘模式，内部数据接口 */
interface IWheelEntity {
    val wheelText: String
}

/**
 * The result is an unrounded Float; at density 2.0, dp2px(10f) is 20f.
 */
fun dp2px(dp: Float) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics)


fun sp2px(sp: Float) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().displayMetrics)
