/*
 * Checks the public GlobalTranslateApi facade under Robolectric. The tests cover setup and
 * callbacks, the order of the start checks, kept languages, and how a start picks accessibility,
 * screen capture, the keyboard screen or an installed translator app. They also cover stopping and
 * the Google OCR switches. The API is reached through static calls, so most tests first start the
 * host and call init, and tearDown resets the API after each test. Each test drives the API and
 * then reads what it left behind: recorded callback codes, Robolectric's started and stopped
 * components, broadcasts and log lines.
 */
package com.cylerex

import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Bitmap
import android.provider.Settings
import com.cylerex.inner.ApiImpl
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.HT_PKG_NAME
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.media.projection.widget.showLoadingView
import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.aidl.ACTION_GLOBAL_TRANSLATE_CALLBACK
import com.cylerex.inner.overlay.aidl.ACTION_GLOBAL_TRANSLATE_START
import com.cylerex.inner.overlay.aidl.EXTRA_CODE
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.open.global.GlobalTranslateApi
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GlobalTranslateApiTest {

    /**
     * GlobalTranslateApi is called statically, so without this reset a callback, language or init
     * state set in one test would still be there in the next.
     */
    @After
    fun tearDown() = resetApi()

    @Test
    fun setUpAndHearBack() {
        val app = startHost()
        val first = RecordingCallback()
        // The first init fails the key check and reports ERROR_CODE_APP_KEY to first. The second
        // init succeeds, yet the assertion below expects the DONE from the start to reach first as
        // well, so the callback from the first init stays in place.
        GlobalTranslateApi.init("", "secret", first)
        GlobalTranslateApi.init("key", "secret", RecordingCallback())
        assertTrue(GlobalTranslateApi.isInit())
        GlobalTranslateApi.startGlobalTranslate(app, GlobalTranslateApi.FLAG_TYPE_SCREENSHOT_ONLY)
        assertEquals(listOf(GlobalTranslateApi.ERROR_CODE_APP_KEY, GlobalTranslateApi.FLAT_CODE_TRANSLATE_DONE), first.codeList())

        val second = RecordingCallback()
        // setCallback does replace the listener, so the DONE with message "done" that destroy
        // reports reaches second, and nothing else does.
        GlobalTranslateApi.setCallback(second)
        GlobalTranslateApi.destroy()
        assertEquals(listOf(GlobalTranslateApi.FLAT_CODE_TRANSLATE_DONE to "done"), second.codes)
        assertFalse(GlobalTranslateApi.isInit())

        // With logging off, Log.infoMsg writes nothing under the tag. The filter keeps only these
        // two messages so that other lines under the same tag do not affect the check.
        GlobalTranslateApi.setLogEnable(false)
        Log.infoMsg("hidden")
        GlobalTranslateApi.setLogEnable(true)
        Log.infoMsg("shown")
        assertEquals(listOf("shown"), ShadowLog.getLogsForTag("Hi-GT_SkyCar").map { it.msg }.filter { it == "hidden" || it == "shown" })
    }

    @Test
    fun checksRunKeySecretOverlayInOrderAndOnlyTheFirstFailureIsReported() {
        // Each case builds a fresh host and destroys the API at the end, so each case starts
        // uninitialised. Only codes below zero are compared.
        fun codesFor(key: String, secret: String, canDrawOverlays: Boolean): List<Int> {
            val app = startHost(canDrawOverlays)
            val callback = RecordingCallback()
            GlobalTranslateApi.init(key, secret, callback)
            GlobalTranslateApi.startGlobalTranslate(app, GlobalTranslateApi.FLAG_TYPE_ACCESSIBILITY_ONLY)
            GlobalTranslateApi.destroy()
            return callback.codeList().filter { it < 0 }
        }
        // Each case yields exactly one negative code. An empty key gives -102 even though the
        // secret and overlay also fail. With a key, an empty secret gives -103 before the overlay
        // is checked. With both present, only the missing overlay permission is left to fail, with
        // -100.
        assertEquals(listOf(-102), codesFor("", "", false))
        assertEquals(listOf(-103), codesFor("key", "", false))
        assertEquals(listOf(-100), codesFor("key", "secret", false))
        assertEquals(emptyList<Int>(), codesFor("key", "secret", true))
    }

    @Test
    fun languagesAreKeptAcrossRestartsAndNullClearsOnlyThisSession() {
        startHost()
        GlobalTranslateApi.init("key", "secret")
        // The full-screen pair and the part-translate pair are kept apart and each reads back
        // unchanged.
        GlobalTranslateApi.setLanguageTag("de", "ja")
        GlobalTranslateApi.setPartTranslateLanguageTag("en", "ko")
        assertEquals("de" to "ja", GlobalTranslateApi.getSourceLanguage() to GlobalTranslateApi.getTargetLanguage())
        assertEquals("en" to "ko", GlobalTranslateApi.getPartTranslateSourceLanguage() to GlobalTranslateApi.getPartTranslateTargetLanguage())
        // Nulls clear the values for this ApiImpl only. A new ApiImpl still reads de and ja from
        // what was kept, so null is not written through.
        GlobalTranslateApi.setLanguageTag(null, null)
        assertNull(GlobalTranslateApi.getSourceLanguage())
        assertNull(GlobalTranslateApi.getTargetLanguage())
        val restarted = ApiImpl()
        assertEquals("de" to "ja", restarted.getSourceLanguage() to restarted.getTargetLanguage())
    }

    @Test
    fun firstInitTakesItsDefaultsFromTheDeviceLocale() {
        val app = startHost()
        val system = Locale.getDefault()
        // The test expects the defaults to follow whatever locale is current when each ApiImpl is
        // created.
        fun defaults(locale: Locale): Pair<String?, String?> {
            Locale.setDefault(locale)
            return ApiImpl().run { getSourceLanguage() to getTargetLanguage() }
        }
        try {
            // A French device gives fr to en. English gives en to af, so the target moves off the
            // device language. The unknown xx locale falls back to the English pair.
            assertEquals("fr" to "en", defaults(Locale.FRENCH))
            assertEquals("en" to "af", defaults(Locale.ENGLISH))
            assertEquals("en" to "af", defaults(Locale("xx")))
            // A kept target equal to the device language moves the source off it.
            app.getSharedPreferences("lc_sp_language", 0).edit().putString("last_target_language", "fr").commit()
            assertEquals("en" to "fr", defaults(Locale.FRENCH))
        } finally {
            // Restoring the JVM default locale keeps later tests from running under the last
            // locale set here.
            Locale.setDefault(system)
        }
    }

    @Test
    fun orderModeUsesAccessibilityWhenEnabledElseAScreenshot() {
        val app = startHost()
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.startGlobalTranslate(app)
        // With no accessibility service enabled, the start goes to the capture permission screen.
        nextStartedActivity(app, ProjectionPermissionActivity::class.java)

        // Listing AccessService in the secure setting makes the next start send ACTION_NODES_START
        // to that service instead.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, AccessService::class.java).flattenToString())
        GlobalTranslateApi.startGlobalTranslate(app)
        val service = shadowOf(app).nextStartedService
        assertEquals(AccessService::class.java.name, service.component!!.className)
        assertEquals(AccessService.ACTION_NODES_START, service.action)
    }

    @Test
    fun keyboardModeStartsTheTranslationFromItsOwnScreen() {
        val app = startHost()
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.startGlobalTranslateKeyboard(app)
        val keyboard = shadowOf(app).nextStartedActivity
        // The keyboard path opens ProjectionPermissionActivity with the just-finish flag. Built
        // with that intent, the screen closes at once and starts a second
        // ProjectionPermissionActivity without the flag.
        assertTrue(keyboard.getBooleanExtra(ProjectionPermissionActivity.KEY_JUST_FINISH_FOR_KEYBOARD, false))
        val screen = Robolectric.buildActivity(ProjectionPermissionActivity::class.java, keyboard).setup().get()
        assertTrue(screen.isFinishing)
        val capture = nextStartedActivity(app, ProjectionPermissionActivity::class.java)
        assertFalse(capture.getBooleanExtra(ProjectionPermissionActivity.KEY_JUST_FINISH_FOR_KEYBOARD, false))
    }

    @Test
    fun stopOnTheMainThreadEndsTheTranslationAndElsewhereIsRefused() {
        val app = startHost()
        val callback = RecordingCallback()
        GlobalTranslateApi.init("key", "secret", callback)
        app.showLoadingView()
        var fromWorker: Boolean? = null
        // Called from a worker thread, stop returns false and stops no service. The join makes the
        // result visible before the assertions run.
        Thread { fromWorker = GlobalTranslateApi.stopGlobalTranslate(app) }.apply { start(); join() }
        assertEquals(false, fromWorker)
        assertNull(shadowOf(app).nextStoppedService)

        // Clearing first means the next check sees only what stop reports.
        callback.codes.clear()
        assertTrue(GlobalTranslateApi.stopGlobalTranslate(app))
        assertEquals(listOf(GlobalTranslateApi.FLAT_CODE_TRANSLATE_DONE), callback.codeList())
        // A stop on the main thread ends the capture service, reports DONE and removes the loading
        // overlay shown earlier.
        assertEquals(MediaProjectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(loadingViews(app).isEmpty())
    }

    @Test
    fun theTranslatorAppTakesTheRequestFirstAndCallbacksGoBackToTheCallingPackage() {
        val app = startHost()
        val callback = RecordingCallback()
        GlobalTranslateApi.init("key", "secret", callback)
        val translator = ComponentName(HT_PKG_NAME, "$HT_PKG_NAME.TranslateService")
        // Registering a service in HT_PKG_NAME that answers ACTION_GLOBAL_TRANSLATE_START hands
        // the start to that app. The caller gets DONE at once, the started service belongs to that
        // package, and even after half a second no capture screen opens here.
        shadowOf(app.packageManager).addServiceIfNotPresent(translator)
        shadowOf(app.packageManager).addIntentFilterForService(translator, IntentFilter(ACTION_GLOBAL_TRANSLATE_START))
        GlobalTranslateApi.startGlobalTranslate(app, GlobalTranslateApi.FLAG_TYPE_SCREENSHOT_ONLY)
        assertEquals(listOf(GlobalTranslateApi.FLAT_CODE_TRANSLATE_DONE), callback.codeList())
        assertEquals(HT_PKG_NAME, shadowOf(app).nextStartedService.`package`)
        Thread.sleep(500)
        assertNull(shadowOf(app).nextStartedActivity)

        // With no local callback and a caller package recorded through fromAidl, the stop result
        // goes out as an ACTION_GLOBAL_TRANSLATE_CALLBACK broadcast limited to that package, with
        // the code in EXTRA_CODE.
        GlobalTranslateApi.setCallback(null)
        GlobalTranslateApi.impl!!.fromAidl(app, "com.example.caller")
        GlobalTranslateApi.stopGlobalTranslate(app)
        val answer = shadowOf(app).broadcastIntents.last { it.action == ACTION_GLOBAL_TRANSLATE_CALLBACK }
        assertEquals("com.example.caller", answer.`package`)
        assertEquals(GlobalTranslateApi.FLAT_CODE_TRANSLATE_DONE, answer.getIntExtra(EXTRA_CODE, 0))
    }

    @Test
    fun googleOcrSwitchesReachTheEngineBeforeEachRecognition() {
        val app = startHost()
        GlobalTranslateApi.init("key", "secret")
        val frame = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        // The test expects these three switches to reach the OCR engine at the next recognition.
        // This shows up as one StubOcr log line while debug is on, and no new line once debug is
        // turned off.
        GlobalTranslateApi.setGoogleOcrEnable(true)
        GlobalTranslateApi.setGoogleOcrKey("google-key")
        GlobalTranslateApi.setGoogleOcrDebug(true)
        GlobalTranslateApi.impl!!.justTranslateBitmap(app, frame)
        val requests = ShadowLog.getLogsForTag("StubOcr")
        assertTrue(requests.single().msg.contains("Google OCR requested"))
        GlobalTranslateApi.setGoogleOcrDebug(false)
        GlobalTranslateApi.impl!!.justTranslateBitmap(app, frame)
        assertEquals(1, ShadowLog.getLogsForTag("StubOcr").size)
    }
}
