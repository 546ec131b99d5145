/*
 * Drives the example host through one whole screen translation under Robolectric and prints each
 * step. main runs ExampleRun with JUnit and turns the outcome into the exit code. The test builds
 * the host and clicks Translate, then answers the permission screen's capture request with
 * RESULT_OK and starts the capture service. It draws the host into a bitmap, gives it to
 * translateBitmap on another thread, then prints the result screen's labels and language bar and
 * clicks Stop. Every wait pumps the main looper and sleeps, so work that background threads post
 * to it gets run.
 */
package com.cylerex.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.overlay.AppContextProvider
import com.cylerex.inner.overlay.R
import com.cylerex.open.global.GlobalTranslateApi
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

/**
 * Runs the example host under Robolectric. Where a device would act by itself (start the
 * library's ContentProvider and services, let the user grant the overlay and capture permissions,
 * capture the screen), this runner does that step and says so; the rest is the library's own.
 */
fun main() {
    // runClasses does not throw when the test fails; failures land in the result, and each is
    // printed with its exception.
    val result = JUnitCore.runClasses(ExampleRun::class.java)
    result.failures.forEach { println("the example stopped: ${it.exception}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {

    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits, up to 30 s, for the library to open a screen of class [screen]. */
    private fun opened(screen: Class<*>): Intent {
        // A wall-clock deadline: each 20 ms round runs the main-looper tasks that are due, then
        // checks the next started activity.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            idle()
            // Taking the intent removes it from Robolectric's record, so an intent for another
            // screen is dropped here and not seen again.
            val intent = shadowOf(app).nextStartedActivity
            if (intent?.component?.className == screen.name) {
                println("library opened: ${screen.simpleName}")
                return intent
            }
            Thread.sleep(20)
        }
        // The IllegalStateException fails the test, and main prints it.
        error("${screen.simpleName} did not open")
    }

    @Test
    fun run() {
        println("device: the app starts, with it the library's ContentProvider; overlay permission granted")
        // Set up before the host is built, so AppContextProvider.appContext is set when the
        // library first needs its settings.
        Robolectric.setupContentProvider(AppContextProvider::class.java)
        ShadowSettings.setCanDrawOverlays(true)
        val host = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        println("host: init done (isInit=${GlobalTranslateApi.isInit()}), languages " +
                "${GlobalTranslateApi.getSourceLanguage()} -> ${GlobalTranslateApi.getTargetLanguage()}")

        println("host: taps Translate")
        host.translateButton.performClick()
        // Built from the intent the library started, so the screen gets whatever extras the
        // library put into it.
        val permission = Robolectric.buildActivity(ProjectionPermissionActivity::class.java, opened(ProjectionPermissionActivity::class.java)).setup().get()
        println("device: the user allows screen capture")
        val request = shadowOf(permission).nextStartedActivityForResult.intent
        // Answers the screen's pending request as if the user allowed capture; the empty Intent is
        // the result data.
        shadowOf(permission).receiveResult(request, Activity.RESULT_OK, Intent())
        val service = shadowOf(app).nextStartedService
        println("device: starts ${service.component?.shortClassName}")
        Robolectric.buildService(MediaProjectionService::class.java, service).create().startCommand(0, 1)

        val screen = host.window.decorView
        val frame = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(frame))
        println("device: the capture's first frame, ${frame.width}x${frame.height}, goes to the library")
        // Runs off the test thread, so this thread stays free to pump the main looper while the
        // translation works; with a null impl nothing happens and the wait below times out.
        Thread { GlobalTranslateApi.impl?.translateBitmap(app, frame) }.start()

        val result = Robolectric.buildActivity(MultiTranslateActivity::class.java, opened(MultiTranslateActivity::class.java)).setup().get()
        val labels = result.findViewById<FrameLayout>(R.id.result_layout)
        val end = System.currentTimeMillis() + 10_000
        // Loops until labels exist and the float helper is set, or for 10 s; a timeout fails
        // nothing, and only what is there gets printed.
        while ((labels.childCount == 0 || result.mResultFloatHelper == null) && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        for (i in 0 until labels.childCount) {
            val label = labels.getChildAt(i) as TextView
            val place = label.layoutParams as FrameLayout.LayoutParams
            println("result label: \"${label.text}\" at (${place.marginStart}, ${place.topMargin})")
        }
        val bar = result.findViewById<FrameLayout>(R.id.bottom_bar_layout)
        val from = bar.findViewById<TextView>(R.id.ft_src_language)?.text
        val to = bar.findViewById<TextView>(R.id.ft_dst_language)?.text
        println("language bar: $from -> $to")

        println("host: taps Stop")
        host.stopButton.performClick()
        idle()
    }
}
