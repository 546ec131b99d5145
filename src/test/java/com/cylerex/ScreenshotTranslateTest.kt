/*
 * Drives the global translate API end to end under Robolectric with native graphics: a
 * screenshot-only start passes through the projection permission activity into
 * MediaProjectionService, then a rendered frame is translated and shown in MultiTranslateActivity.
 * Each test calls startHost first, and tearDown resets the API and the recording flag so that one
 * test leaves no state for the next. The other tests expect a frame without text to end in an
 * error toast and a done code, and BitmapToTextUtil to report failures and stay quiet once
 * destroyed.
 */
package com.cylerex

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cylerex.inner.ITranslateCallback
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.MultiViewItem
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.overlay.R
import com.cylerex.inner.util.BitmapToTextUtil
import com.cylerex.open.global.GlobalTranslateApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotTranslateTest {

    /**
     * Runs after each test, even a failed one, because GlobalTranslateApi and
     * MediaProjectionService.isRecording live for the whole process.
     */
    @After
    fun tearDown() = resetApi()

    @Test
    fun screenshotIsRecognisedTranslatedAndShownOverTheCapture() {
        val app = startHost()
        val callback = RecordingCallback()
        GlobalTranslateApi.init("key", "secret", callback)
        GlobalTranslateApi.setLanguageTag("en", "fr")
        GlobalTranslateApi.startGlobalTranslate(app, GlobalTranslateApi.FLAG_TYPE_SCREENSHOT_ONLY)

        val permission = nextStartedActivity(app, ProjectionPermissionActivity::class.java)
        val permissionActivity = Robolectric.buildActivity(ProjectionPermissionActivity::class.java, permission).setup().get()
        // The permission activity is expected to ask for a capture with startActivityForResult;
        // answering it with RESULT_OK and an empty Intent should make the app start
        // MediaProjectionService.
        val captureRequest = shadowOf(permissionActivity).nextStartedActivityForResult.intent
        shadowOf(permissionActivity).receiveResult(captureRequest, Activity.RESULT_OK, Intent())
        val serviceStart = shadowOf(app).nextStartedService
        assertEquals(MediaProjectionService::class.java.name, serviceStart.component!!.className)
        Robolectric.buildService(MediaProjectionService::class.java, serviceStart).create().startCommand(0, 1)

        // The capture's first frame, handed on as the service does.
        val frame = frameWithText("Hello World")
        // translateBitmap runs on its own thread so that this thread stays free to idle the main
        // looper inside nextStartedActivity and waitUntil while the call works.
        Thread { GlobalTranslateApi.impl!!.translateBitmap(app, frame) }.start()
        val result = nextStartedActivity(app, MultiTranslateActivity::class.java)
        val activity = Robolectric.buildActivity(MultiTranslateActivity::class.java, result).setup().get()
        val labels = activity.findViewById<FrameLayout>(R.id.result_layout)
        waitUntil { labels.childCount > 0 }
        // multiTranslate prefixes each text with the target code, so the recognised "Hello World"
        // asked into "fr" comes back as "[fr] Hello World".
        assertEquals("[fr] Hello World", (labels.getChildAt(0) as TextView).text.toString())
        assertTrue(activity.findViewById<ImageView>(R.id.image_bg).drawable != null)
    }

    @Test
    fun aScreenWithoutTextEndsInAToastAndDone() {
        val app = startHost()
        val callback = RecordingCallback()
        GlobalTranslateApi.init("key", "secret", callback)
        GlobalTranslateApi.setLanguageTag("en", "fr")
        Thread { GlobalTranslateApi.impl!!.translateBitmap(app, frameWithText()) }.start()
        waitUntil { ShadowToast.shownToastCount() > 0 }
        // A blank white frame yields no text; the test expects the network error toast,
        // FLAT_CODE_TRANSLATE_DONE as the last callback code and no view left in the window
        // manager.
        assertEquals(app.getString(R.string.gt_network_error), ShadowToast.getTextOfLatestToast())
        assertEquals(GlobalTranslateApi.FLAT_CODE_TRANSLATE_DONE, callback.codeList().last())
        assertTrue(loadingViews(app).isEmpty())
    }

    @Test
    fun bitmapToTextUtilFailsWithoutACaptureOrAnAnswerAndStopsOnceDestroyed() {
        val app = startHost()
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setLanguageTag("en", "fr")
        val util = BitmapToTextUtil(app)
        val done = mutableListOf<String>()
        val callback = object : ITranslateCallback {
            override fun onStartTranslate() {}
            override fun onDoneTranslate(success: Boolean, nodes: ArrayList<MultiViewItem>?) { done.add("done:$success") }
            override fun onCancel() { done.add("cancel") }
        }
        util.reOcrTranslate(callback)
        util.reTranslate(callback)
        // Blank languages make the translation answer fail, so null is expected.
        assertNull(util.translateTexts(arrayListOf("Hello"), "", ""))
        util.destroy()
        util.reTranslate(listOf(MultiViewItem("Hello", null, 1, Rect(0, 0, 10, 10))), callback)
        // The two calls before destroy each report a failure, and the one after it reports only a
        // cancel.
        assertEquals(listOf("done:false", "done:false", "cancel"), done)
        assertEquals(BitmapToTextUtil.FAILED, util.parseBitmap(app, frameWithText("Hello")))
        assertEquals(0, ShadowToast.shownToastCount())
        // Nothing reaches the user: no toast and no started activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
