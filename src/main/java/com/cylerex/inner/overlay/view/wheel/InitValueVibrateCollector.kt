package com.cylerex.inner.overlay.view.wheel

import kotlinx.coroutines.flow.FlowCollector

// Vibrates for each emitted value, used as the duration in milliseconds.
internal class InitValueVibrateCollector(private val view: GTWheelView<*>) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // Skipped when mVibrator is null; the value is taken as milliseconds.
        view.mVibrator?.vibrate(value.toLong())
    }

}
