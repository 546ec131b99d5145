/*
 * Tests MultiTranslateActivity, which lays translated labels over the captured positions, together
 * with its language wheels, label spacing rules and colour helper. Most tests go through
 * openItems, which starts the screen with the intent the library builds and waits until labels and
 * the language bar exist. The labels, texts and places helpers read the FrameLayout children and
 * their margins back as strings and rectangles. Clicks idle the main looper so posted work
 * finishes before the next check.
 */
package com.cylerex

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.children
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.media.projection.ui.MultiViewItem
import com.cylerex.inner.media.projection.ui.startMultiTranslateActivity
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.lib.float_.LcLanguage
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.inner.overlay.view.wheel.GTWheelView
import com.cylerex.inner.util.PaletteUtils
import com.cylerex.open.global.GlobalTranslateApi
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResultScreenTest {

    /**
     * defaultLauncherPackageName is a static field. Clearing it before each test keeps a value
     * from an earlier test from deciding which items count as launcher items.
     */
    @Before
    fun setUp() { AccessService.defaultLauncherPackageName = null }

    @After
    fun tearDown() = resetApi()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun Activity.labels() = findViewById<FrameLayout>(R.id.result_layout).children.map { it as TextView }.toList()
    private fun Activity.texts() = labels().map { it.text.toString() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * A label's place is rebuilt from its start and top margins plus its layout size.
     */
    private fun Activity.places() = labels().map {
        (it.layoutParams as FrameLayout.LayoutParams).run { Rect(marginStart, topMargin, marginStart + width, topMargin + height) }
    }
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }

    private fun open(intent: Intent) = Robolectric.buildActivity(MultiTranslateActivity::class.java, intent).setup().get().also {
        // Waits for both the labels and ft_dst_language before returning, so callers can click the
        // language bar at once.
        waitUntil { it.labels().isNotEmpty() && it.findViewById<View>(R.id.ft_dst_language) != null }
    }

    /** A screen of accessibility items, started with the intent the library makes. */
    private fun openItems(source: String, target: String, vararg items: MultiViewItem): MultiTranslateActivity {
        val app = startHost()
        GlobalTranslateApi.init("key", "secret", RecordingCallback())
        GlobalTranslateApi.setLanguageTag(source, target)
        app.startMultiTranslateActivity(arrayListOf(*items), isFromAccessibility = true)
        return open(shadowOf(app).nextStartedActivity)
    }

    private fun item(text: String, l: Int, t: Int, r: Int, b: Int, pkg: String = "com.other") =
        MultiViewItem(text, "[fr] $text", MultiViewItem.TRANSLATE_STATUS_SUCCESS, Rect(l, t, r, b), pkg)

    @Test
    fun resultScreenTogglesLabelsPicksAPairAndHandsTheTextsOver() {
        val app = startHost()
        val callback = RecordingCallback()
        GlobalTranslateApi.init("key", "secret", callback)
        GlobalTranslateApi.setLanguageTag("en", "fr")
        val frame = frameWithText("Hello World", "Good Morning")
        // translateBitmap runs on its own thread while the test waits for the result activity it
        // starts.
        Thread { GlobalTranslateApi.impl!!.translateBitmap(app, frame) }.start()
        val intent = nextStartedActivity(app, MultiTranslateActivity::class.java)
        val screen = open(intent)
        assertEquals(listOf("[fr] Hello World", "[fr] Good Morning"), screen.texts())
        val places = screen.places()
        // One tap on the result layout hides every label, and a second tap shows them all again.
        screen.click(R.id.result_layout)
        assertTrue(screen.labels().all { it.visibility == View.GONE })
        screen.click(R.id.result_layout)
        assertTrue(screen.labels().all { it.visibility == View.VISIBLE })
        assertEquals("English" to "French", screen.text(R.id.ft_src_language) to screen.text(R.id.ft_dst_language))

        screen.click(R.id.ft_dst_language_click)
        val wheels = screen.findViewById<View>(R.id.gt_done).parent as View
        assertEquals(View.VISIBLE, wheels.visibility)
        // Back while the wheels are open only hides them; the screen stays open.
        screen.onBackPressed()
        assertEquals(View.GONE, wheels.visibility)
        assertFalse(screen.isFinishing)

        screen.click(R.id.ft_dst_language_click)
        val target = screen.findViewById<GTWheelView<String>>(R.id.gt_target_wheel)
        val languages = LcLanguage().languages()
        assertEquals(languages.indexOfFirst { it.code == "fr" }, target.selectedItemPosition)
        // Choosing German and pressing done re-translates every label in place: the texts take the
        // [de] tag while each rectangle matches the earlier places.
        target.selectedItemPosition = languages.indexOfFirst { it.code == "de" }
        screen.click(R.id.gt_done)
        waitUntil { screen.texts() == listOf("[de] Hello World", "[de] Good Morning") }
        assertEquals(places, screen.places())
        assertEquals("German", screen.text(R.id.ft_dst_language))

        // The ft_action_ht button reports code 101 with a URL-encoded link. The link holds the
        // source texts joined by newlines, then the from and to codes, and last the translated
        // texts. The button then closes the screen.
        screen.click(R.id.ft_action_ht)
        val link = callback.codes.single { it.first == 101 }.second!!
        assertTrue(link, link.contains("text=" + Uri.encode("Hello World\nGood Morning") + "&from=en&to=de"))
        assertTrue(link, link.endsWith("translate=" + Uri.encode("[de] Hello World\n[de] Good Morning")))
        assertTrue(screen.isFinishing)

        // Reopening with the same intent gives a fresh screen, whose close icon also finishes it.
        val again = open(intent)
        again.click(R.id.ft_close_ic)
        assertTrue(again.isFinishing)
    }

    @Test
    fun labelsOnARowCloserThanTheMinimumGapAreShiftedApart() {
        // gt_min_margin_h and _v are 2 px at this density; labels grow by 2 px and start 1 px early.
        val screen = openItems("en", "fr",
            item("A", 10, 100, 100, 130), item("B", 101, 100, 200, 130), item("C", 202, 100, 300, 130),
            item("D", 10, 131, 100, 160))
        // A's right edge and B's left edge both land on 101, and C starts at 201 where B ends, so
        // neighbours on a row touch without overlapping. D starts one pixel below the row and is
        // pushed down from 131 to 132, the bottom of the row above.
        assertEquals(listOf(Rect(9, 100, 101, 132), Rect(101, 100, 201, 132), Rect(201, 100, 301, 132),
            Rect(9, 132, 101, 162)), screen.places())
    }

    @Test
    fun launcherItemsAreInsetAndIconsKeepOnlyTheirNameStrip() {
        // Registering com.launcher as a HOME activity makes items from that package count as
        // launcher items.
        val home = ComponentName("com.launcher", "com.launcher.Home")
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.addActivityIfNotPresent(home)
        packages.addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        })
        val screen = openItems("en", "fr", item("Clock", 20, 200, 105, 300, "com.launcher"),
            item("Weather", 20, 350, 220, 390, "com.launcher"), item("Mail", 20, 420, 220, 460))
        // Launcher inset 4 px a side; an icon-shaped item (0.85 wide per high) keeps a 16 px strip
        // below its 48 px icon.
        assertEquals(listOf(Rect(23, 265, 102, 281), Rect(23, 354, 217, 388), Rect(19, 420, 221, 462)), screen.places())
    }

    @Test
    fun wheelsStartAtTheCurrentCodesAndDoneKeepsARegionalTargetAndAnEmptySource() {
        // An empty source shows as auto-detect; a regional target stands on its base language.
        val screen = openItems("", "de-AT", item("Hello", 10, 100, 100, 130))
        screen.click(R.id.ft_dst_language_click)
        val source = screen.findViewById<GTWheelView<String>>(R.id.gt_source_wheel)
        val target = screen.findViewById<GTWheelView<String>>(R.id.gt_target_wheel)
        // The target wheel opens on de, the base of de-AT.
        assertEquals(LcLanguage().languages().indexOfFirst { it.code == "de" }, target.selectedItemPosition)
        // The source wheel holds the auto label alone, so a drag cannot move it.
        source.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 150f, 0))
        source.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0f, 0f, 0))
        assertEquals(0, source.selectedItemPosition)
        screen.click(R.id.gt_done)
        waitUntil { screen.texts() == listOf("[de] Hello") }
        // Done stores the source as auto and the target as the base code de, not de-AT.
        assertEquals("auto" to "de", GlobalTranslateApi.getSourceLanguage() to GlobalTranslateApi.getTargetLanguage())
    }

    @Test
    fun theBarShownAgainKeepsTheWheelInItsContainerAndLeavesItOnFinish() {
        val screen = openItems("en", "fr", item("Hello", 10, 100, 100, 130))
        val container = screen.mBottomBarGroupLayout as ViewGroup
        // show is called a second time on the same container. The wheel must still open inside
        // that container, and finish must remove both the bar and the wheel from it.
        screen.mResultFloatHelper!!.show(screen, container, "en", "fr", screen)
        screen.click(R.id.ft_dst_language_click)
        assertTrue(container.findViewById<View>(R.id.gt_done) != null)
        screen.finish()
        assertEquals(listOf(null, null), listOf(R.id.ft_dst_language_click, R.id.gt_done).map { container.findViewById<View>(it) })
    }

    @Test
    fun lightColoursTakeDarkText() {
        // White has gray level 1.0 and gets black text; black gets white text.
        val white = PaletteUtils.getGrayLevel(Color.valueOf(Color.WHITE))
        assertEquals(1.0, white, 0.001)
        assertEquals(Color.BLACK, PaletteUtils.getReverseForegroundColor(white))
        assertEquals(Color.WHITE, PaletteUtils.getReverseForegroundColor(PaletteUtils.getGrayLevel(Color.valueOf(Color.BLACK))))
    }

    @Test
    fun aDragMovesTheWheelByWholeItemsAndVibratesForEachMove() {
        val app = startHost()
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        val wheel = GTWheelView<String>(app).apply { setData(listOf("a", "b", "c", "d", "e")); selectedItemPosition = 1 }
        // One wheel item is 40 dp in pixels. Each drag position is given as a number of items away
        // from the start point y = 400.
        val item = 40 * Resources.getSystem().displayMetrics.density
        fun drag(action: Int, items: Float): Boolean {
            wheel.onTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 400f + items * item, 0))
            idle()
            // Idling 50 ms after each check lets a 10 ms vibration end, so the next call reports
            // only a new one.
            return vibrator.isVibrating.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        }
        drag(MotionEvent.ACTION_DOWN, 0f)
        // From index 1, dragging 2.5 items up crosses two whole items to reach 3, with one 10 ms
        // vibration. At 2.9 no further whole item is crossed, so nothing changes.
        assertTrue(drag(MotionEvent.ACTION_MOVE, -2.5f))
        assertEquals(3 to 10L, wheel.selectedItemPosition to vibrator.milliseconds)
        assertFalse(drag(MotionEvent.ACTION_MOVE, -2.9f))
        assertEquals(3, wheel.selectedItemPosition)
        // At 3.6 one more item is crossed, giving 4, the last index. At 6.2 the wheel stays at 4
        // and does not vibrate.
        assertTrue(drag(MotionEvent.ACTION_MOVE, -3.6f))
        assertEquals(4, wheel.selectedItemPosition)
        assertFalse(drag(MotionEvent.ACTION_MOVE, -6.2f))
        assertEquals(4, wheel.selectedItemPosition)
        // Going back from 6.2 to 3.9 is a 2.3-item drag down and moves two steps to index 2. So
        // the test expects the count to run from where the clamped drag stopped, not from index 1.
        assertTrue(drag(MotionEvent.ACTION_MOVE, -3.9f))
        assertEquals(2, wheel.selectedItemPosition)
    }
}
