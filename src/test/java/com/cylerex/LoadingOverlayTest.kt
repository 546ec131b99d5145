/*
 * Exercises the loading overlay and the failure helpers: showing and hiding the overlay, the
 * toasts raised for failed OCR and translation, and the interpolator chosen from the global
 * animation type. The overlay and the failure helpers are driven through extension functions on
 * the host. Results are read from the views, ShadowToast and the recorded callback codes.
 */
package com.cylerex

import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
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
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoadingOverlayTest {

    @After
    fun tearDown() {
        // The animation type is global, so it is set back to 6 after each test. The interpolator
        // test expects DecelerateInterpolator before it sets any type.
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
        // The back key takes the overlay out of the window, leaving it with no parent.
        overlay.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(null, overlay.parent)
        // Hidden, the bar stops where it is.
        val bar = overlay.findViewById<View>(R.id.mp_animation_view)
        val stopped = bar.translationY
        // Idling the main looper for 500 ms would move a running animation, so an unchanged
        // translationY shows the animation stopped when the view was hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(stopped, bar.translationY)

        callback.codes.clear()
        // While a network is present, an OCR failure shows gt_network_error. Once the active
        // network is removed, the same call shows gt_network_unavailable.
        app.ocrFailed(false)
        assertEquals(app.getString(R.string.gt_network_error), ShadowToast.getTextOfLatestToast())
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        app.ocrFailed(false)
        assertEquals(app.getString(R.string.gt_network_unavailable), ShadowToast.getTextOfLatestToast())
        // translateFailed(true) adds no toast, so the count stays at 2; translateFailed(false)
        // adds the third. Across the four failure calls, the callback receives code 100 three
        // times.
        app.translateFailed(true)
        assertEquals(2, ShadowToast.shownToastCount())
        app.translateFailed(false)
        assertEquals(3, ShadowToast.shownToastCount())
        assertEquals(listOf(100, 100, 100), callback.codeList())
    }

    @Test
    fun animationTypeChoosesTheInterpolatorModuloEight() {
        // Type 5 gives BounceInterpolator. The values 9 and -1 lie outside 0 to 7 yet still map to
        // an interpolator.
        assertTrue(getTimeInterpolator() is DecelerateInterpolator)
        GlobalTranslateApi.setAnimationType(5)
        assertTrue(getTimeInterpolator() is BounceInterpolator)
        GlobalTranslateApi.setAnimationType(9)
        assertTrue(getTimeInterpolator() is AccelerateDecelerateInterpolator)
        GlobalTranslateApi.setAnimationType(-1)
        assertTrue(getTimeInterpolator() is LinearInterpolator)
    }
}
