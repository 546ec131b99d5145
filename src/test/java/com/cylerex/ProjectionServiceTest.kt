/*
 * Runs the screen capture service under Robolectric, with ShadowFrameImageReader supplying each
 * acquired image from the bitmap in frame. startRecording starts the service as the permission
 * screen does and waits until it reports recording. The tests then set a frame and either query
 * recognised text through the binder or start a second capture while recording. tearDown clears
 * the frame and the API so that no image or state reaches the next test.
 */
package com.cylerex

import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import com.cylerex.inner.media.projection.ACTION_CAPTURE_SNAPSHOT
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.startMediaProjectionService
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.overlay.R
import com.cylerex.open.global.GlobalTranslateApi
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowFrameImageReader::class])
class ProjectionServiceTest {

    @After
    fun tearDown() {
        ShadowFrameImageReader.frame = null
        resetApi()
    }

    /** The service as ProjectionPermissionActivity starts it once capture is allowed. */
    private fun startRecording(): ServiceController<MediaProjectionService> {
        val app = startHost()
        // RESULT_OK is passed as the permission result. Robolectric only records the started
        // intent, so it is then fed to a service built by the controller.
        app.startMediaProjectionService(Activity.RESULT_OK, Intent(), false)
        val controller = Robolectric.buildService(MediaProjectionService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // waitUntil polls for the flag rather than assuming it is set when startCommand returns.
        waitUntil { MediaProjectionService.isRecording }
        return controller
    }

    @Test
    fun partTranslateGivesTheRecognisedBlockAtAPoint() {
        GlobalTranslateApi.init("key", "secret", RecordingCallback())
        val service = startRecording().get()
        GlobalTranslateApi.setPartTranslateLanguageTag("en", "fr")
        val binder = service.onBind(Intent()) as MediaProjectionService.MediaProjectionBinder
        // The frame must be set before startScreenshotParse, which reads the latest image through
        // the shadow.
        ShadowFrameImageReader.frame = frameWithText("Hello World")
        binder.startScreenshotParse()
        // detectText returns the recognised block at a screen point. The test expects (60, 90) to
        // fall on the Hello World block and (300, 400) to fall on none, giving null.
        assertEquals("Hello World", binder.detectText(60, 90)?.text)
        assertNull(binder.detectText(300, 400))
    }

    @Test
    fun captureAgainWhileRecordingThenTheIdleCountdownStopsCapture() {
        val app = startHost()
        GlobalTranslateApi.init("key", "secret", RecordingCallback())
        GlobalTranslateApi.setLanguageTag("en", "fr")
        GlobalTranslateApi.setTimeDownMinute(1)
        val controller = startRecording()
        ShadowFrameImageReader.frame = frameWithText("Good Morning")
        // Starting again while already recording is expected to produce an ACTION_CAPTURE_SNAPSHOT
        // intent for the running service. That intent is delivered below with start id 2.
        GlobalTranslateApi.startGlobalTranslate(app, GlobalTranslateApi.FLAG_TYPE_SCREENSHOT_ONLY)
        var snapshot: Intent? = null
        waitUntil { shadowOf(app).nextStartedService?.also { snapshot = it } != null }
        assertEquals(ACTION_CAPTURE_SNAPSHOT, snapshot!!.action)
        controller.withIntent(snapshot).startCommand(0, 2)
        // Moving the clock on by 300 ms lets the snapshot work start the result screen.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300))
        val result = nextStartedActivity(app, MultiTranslateActivity::class.java)
        val activity = Robolectric.buildActivity(MultiTranslateActivity::class.java, result).setup().get()
        val labels = activity.findViewById<FrameLayout>(R.id.result_layout)
        waitUntil { labels.childCount > 0 }
        assertEquals("[fr] Good Morning", (labels.getChildAt(0) as TextView).text.toString())

        // Well under the default five minutes, the one-minute countdown has ended the capture.
        repeat(30) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
            Thread.sleep(50)
        }
        assertFalse(MediaProjectionService.isRecording)
    }
}
