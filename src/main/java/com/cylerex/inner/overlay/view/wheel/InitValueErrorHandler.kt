package com.cylerex.inner.overlay.view.wheel

import kotlinx.coroutines.flow.FlowCollector

// Catch handler for the initial value flow: only prints the failure.
internal class InitValueErrorHandler {

    /**
     * Nothing is re-emitted, so after a failure the flow completes without a value and no
     * vibration happens.
     */
    suspend operator fun invoke(collector: FlowCollector<Int>, throwable: Throwable) {
        throwable.printStackTrace()
    }

}
