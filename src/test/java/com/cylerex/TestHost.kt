package com.cylerex

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.View
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.overlay.AppContextProvider
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.ICallback
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * What a host app does before it uses the library: the provider starts with the app, and the
 * overlay permission is granted.
 */
fun startHost(canDrawOverlays: Boolean = true): Application {
    Robolectric.setupContentProvider(AppContextProvider::class.java)
    ShadowSettings.setCanDrawOverlays(canDrawOverlays)
    return RuntimeEnvironment.getApplication()
}

class RecordingCallback : ICallback {
    val codes = mutableListOf<Pair<Int, String?>>()
    override fun callback(code: Int, message: String?) {
        synchronized(codes) { codes.add(code to message) }
    }
    fun codeList(): List<Int> = synchronized(codes) { codes.map { it.first } }
}

/** Runs the main looper until [done] holds, while worker threads go on. */
fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** A screen-sized frame with printed lines, as a capture would hand it on. */
fun frameWithText(vararg lines: String): Bitmap {
    val metrics = RuntimeEnvironment.getApplication().resources.displayMetrics
    val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 32f }
    lines.forEachIndexed { i, line -> canvas.drawText(line, 20f, 100f + i * 80f, paint) }
    return bitmap
}

/** Waits for the app to start an activity of class [activity], passing over any other. */
fun nextStartedActivity(app: Application, activity: Class<*>): Intent {
    var intent: Intent? = null
    waitUntil {
        intent = shadowOf(app).nextStartedActivity
        intent?.component?.className == activity.name
    }
    return intent!!
}

/** The views that the library has put into the window manager, such as the loading view. */
fun loadingViews(app: Application): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

/** Clears what one test leaves in the process for the next: the API and a capture left running. */
fun resetApi() {
    GlobalTranslateApi.destroy()
    MediaProjectionService.isRecording = false
}
