/*
 * Robolectric tests of AccessService, driven by a fake window tree. One test runs the whole
 * accessibility path, from the enabled service to result labels at the nodes' bounds. One checks
 * what subscribers hear: RxRelay messages 10 (collected nodes) and 30 (window change), the
 * connection broadcast and the stored setup count. One checks which nodes the collection keeps.
 * Helpers build nodes and trees, start the service with a root window, wait on its coroutines and
 * record relay messages, whose subscriptions are disposed after each test.
 */
package com.cylerex

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Message
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.RxRelay
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.inner.overlay.service.AccessibilityServiceState
import com.cylerex.open.global.GlobalTranslateApi
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class AccessibilityTest {

    /**
     * Relay subscriptions made by messages(); disposing them in tearDown keeps one test's list
     * from filling with the next test's messages.
     */
    private val subscriptions = mutableListOf<Disposable>()

    @After
    fun tearDown() {
        subscriptions.forEach { it.dispose() }
        resetApi()
    }

    /**
     * The defaults give a visible TextView of com.host.app at drawing order 0, so each test sets
     * only the property it checks.
     */
    private fun node(text: String?, bounds: Rect, cls: String = "android.widget.TextView", pkg: String = "com.host.app",
                     desc: String? = null, order: Int = 0, visible: Boolean = true): AccessibilityNodeInfo =
        AccessibilityNodeInfo.obtain().apply {
            this.text = text; contentDescription = desc; className = cls; packageName = pkg
            setBoundsInScreen(bounds); isVisibleToUser = visible; drawingOrder = order
        }

    private fun tree(root: AccessibilityNodeInfo, vararg children: AccessibilityNodeInfo) =
        root.also { children.forEach { shadowOf(root).addChild(it) } }

    private fun service(intent: Intent, root: AccessibilityNodeInfo): ServiceController<AccessService> {
        val controller = Robolectric.buildService(AccessService::class.java, intent).create()
        // The root is in place before startCommand, so handling the start already sees this
        // window.
        shadowOf(controller.get()).setRootInActiveWindow(root)
        return controller.startCommand(0, 1)
    }

    /** Waits until the service's coroutines are done. */
    private fun AccessService.settle() {
        // A by-lazy property keeps its Lazy in a field named with the $delegate suffix. Reading it
        // gives the service's scope, and a Job with no children means every coroutine the scope
        // launched has finished.
        val scope = AccessService::class.java.getDeclaredField("mainScope\$delegate")
            .apply { isAccessible = true }.get(this) as Lazy<*>
        val job = (scope.value as CoroutineScope).coroutineContext.job
        waitUntil { job.children.none() }
    }

    private fun messages(): MutableList<Message> = mutableListOf<Message>().also { list ->
        subscriptions.add(RxRelay.subscribe { list.add(it) })
    }

    /** The node texts that AccessService collects from [root], through message 10. */
    @Suppress("UNCHECKED_CAST")
    private fun collected(app: Application, root: AccessibilityNodeInfo): List<String?> {
        val received = messages()
        AccessService.startServiceForDown(app)
        service(shadowOf(app).nextStartedService, root)
        // Message 10 carries the collected nodes as a Set; a node without text is named by its
        // description.
        waitUntil { received.any { it.what == 10 } }
        return (received.first { it.what == 10 }.obj as Set<AccessibilityNodeInfo>)
            .map { (it.text ?: it.contentDescription)?.toString() }
    }

    @Test
    fun accessibilityTextIsTranslatedAndShownAtItsPlaces() {
        val app = startHost()
        GlobalTranslateApi.init("key", "secret", RecordingCallback())
        GlobalTranslateApi.setLanguageTag("en", "fr")
        // Switches the service on in the secure setting, written as a flattened component name.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app.packageName, AccessService::class.java.name).flattenToString())
        GlobalTranslateApi.startGlobalTranslate(app, GlobalTranslateApi.FLAG_TYPE_ACCESSIBILITY_ONLY)

        val hello = Rect(40, 300, 400, 360)
        val morning = Rect(40, 700, 500, 780)
        val root = tree(node(null, Rect(0, 0, 1080, 1920), "android.widget.FrameLayout"),
            node("Hello", hello), node("Good morning", morning))
        service(shadowOf(app).nextStartedService, root)
        val result = nextStartedActivity(app, MultiTranslateActivity::class.java)
        val activity = Robolectric.buildActivity(MultiTranslateActivity::class.java, result).setup().get()
        val labels = activity.findViewById<FrameLayout>(R.id.result_layout)
        waitUntil { labels.childCount == 2 }
        // Labels are matched by index to the nodes in tree order; each must start within 4 px of
        // its node's left and top.
        listOf("[fr] Hello" to hello, "[fr] Good morning" to morning).forEachIndexed { i, (text, bounds) ->
            val label = labels.getChildAt(i) as TextView
            assertEquals(text, label.text.toString())
            val params = label.layoutParams as FrameLayout.LayoutParams
            assertTrue("${params.marginStart}", Math.abs(params.marginStart - bounds.left) <= 4)
            assertTrue("${params.topMargin}", Math.abs(params.topMargin - bounds.top) <= 4)
        }
        // The background image view must be GONE for results that came from accessibility.
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.image_bg).visibility)
    }

    @Test
    fun subscribersHearOfWindowsNodesAndConnections() {
        val app = startHost()
        val received = messages()
        val connected = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { connected.add(intent) }
        }, IntentFilter(AccessService.BROADCAST_ACTION_SERVICE_CONNECTED))
        // Starts at false, so the true checked at the end comes from a connection.
        AccessibilityServiceState.isAccessibilityServiceRunning.value = false

        val event = { pkg: String, window: Int -> AccessibilityEvent.obtain().apply {
            packageName = pkg; Shadow.extract<ShadowAccessibilityRecord>(this).setWindowId(window) } }
        AccessService.startServiceForDown(app)
        val controller = service(shadowOf(app).nextStartedService, tree(node("Hello", Rect(0, 0, 200, 50))))
        val service = controller.get()
        // Sent before init: the test expects no message 30 for this event.
        service.onAccessibilityEvent(event("com.before.init", 1))
        service.settle()
        GlobalTranslateApi.init("key", "secret", RecordingCallback())
        service.onAccessibilityEvent(event("com.other.app", 2))
        service.settle()
        // Same window id 2 as the previous event, with only a new package: again no message 30 is
        // expected.
        service.onAccessibilityEvent(event("com.same.window", 2))
        service.settle()
        assertEquals(listOf("com.other.app"), received.filter { it.what == 30 }.map { it.obj.toString() })
        @Suppress("UNCHECKED_CAST")
        val nodes = received.single { it.what == 10 }.obj as Set<AccessibilityNodeInfo>
        assertEquals(listOf("Hello"), nodes.map { it.text.toString() })

        // Connected, then restarted: the count in memory is lost, the stored one goes on.
        val connect = AccessService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }
        connect.invoke(service)
        val count = AccessibilityServiceState.accessibilityServiceSetupCount
        controller.destroy()
        AccessibilityServiceState.accessibilityServiceSetupCount = 0
        // A fresh service stands for the restarted process.
        connect.invoke(Robolectric.buildService(AccessService::class.java).create().get())
        waitUntil { connected.size == 2 }
        assertEquals(true, AccessibilityServiceState.isAccessibilityServiceRunning.value)
        // For example, if the first connection counted 3, this one must count 4, though the field
        // was set to 0.
        assertEquals(count + 1, AccessibilityServiceState.accessibilityServiceSetupCount)
    }

    @Test
    fun nodeRulesSkipMediaUrlsInBrowsersUnorderedDescriptionsAndInvisibleNodes() {
        val app = startHost()
        val browser = ComponentName("com.browser", "com.browser.Main")
        // An activity that takes http VIEW intents makes com.browser a browser for isBrowser.
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http") })
        val r = Rect(0, 0, 100, 40)
        val root = tree(node(null, Rect(0, 0, 1080, 1920), "android.view.ViewGroup"),
            node("Photo", r, "android.widget.ImageView"),
            node("Clip", r, "android.widget.VideoView"),
            node("www.example.com", r, pkg = "com.browser"),
            node("Browser title", r, pkg = "com.browser"),
            node("www.example.com", r),
            node(null, r, desc = "Flat", order = 0),
            node(null, r, desc = "Drawn", order = 1),
            tree(node("Hidden", r, visible = false), node("Under hidden", r)),
            tree(node("Parent", r), node("Child", r)))
        // The ImageView and VideoView nodes drop out, as does the URL inside the browser, while
        // the one in com.host.app stays. Of the description-only nodes, only the one at drawing
        // order 1 stays. The hidden node goes but its child stays, and a visible parent and its
        // child both stay.
        assertEquals(listOf("Browser title", "www.example.com", "Drawn", "Under hidden", "Parent", "Child"),
            collected(app, root))
    }
}
