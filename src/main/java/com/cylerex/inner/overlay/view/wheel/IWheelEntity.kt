package com.cylerex.inner.overlay.view.wheel

/** 轮盘模式，内部数据接口 */
interface IWheelEntity {
    /**
     * Text shown for this entry in the wheel.
     */
    val wheelText: String
}
