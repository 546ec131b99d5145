package com.cylerex

import android.view.KeyEvent
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.cylerex.inner.media.projection.widget.getTimeInterpolator
import com.cylerex.inner.media.projection.widget.ocrFailed
import com.cylerex.inner.media.projection.widget.showLoadingView
import com.cylerex.inner.media.projection.widget.translateFailed
import com.cylerex.inner.overlay.R
import com.cylerex.open.global.GlobalTranslateApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoadingOverlayTest {

    @After
    fun tearDown() {
        GlobalTranslateApi.setAnimationType(6)
        resetApi()
    }

    @Test
    fun loadingOverlayShowsHidesOnBackAndToastsFailures() {
        val app = startHost()
        val callback = RecordingCallback()
        GlobalTranslateApi.init("key", "secret", callback)
        app.showLoadingView()
        val overlay = loadingViews(app).single()
        overlay.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(null, overlay.parent)

        callback.codes.clear()
        app.ocrFailed(false)
        assertEquals(app.getString(R.string.gt_network_unavailable), ShadowToast.getTextOfLatestToast())
        app.translateFailed(true)
        assertEquals(1, ShadowToast.shownToastCount())
        app.translateFailed(false)
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(listOf(100, 100), callback.codeList())
    }

    @Test
    fun animationTypeChoosesTheInterpolatorModuloEight() {
        assertTrue(getTimeInterpolator() is DecelerateInterpolator)
        GlobalTranslateApi.setAnimationType(5)
        assertTrue(getTimeInterpolator() is BounceInterpolator)
        GlobalTranslateApi.setAnimationType(9)
        assertTrue(getTimeInterpolator() is AccelerateDecelerateInterpolator)
        GlobalTranslateApi.setAnimationType(-1)
        assertTrue(getTimeInterpolator() is LinearInterpolator)
    }
}
