package com.cylerex.inner.screenshot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.WindowManager
import com.cylerex.inner.overlay.Log

/**
 * The platform's own screenshot, through the hidden SurfaceControl API that only a system app may
 * call; any other caller gets null and falls back to screen capture.
 */
class ScreenShotSystem {

    fun screenshot(context: Context): Bitmap? {
        return try {
            val metrics = DisplayMetrics()
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                .getRealMetrics(metrics)
            val int = Int::class.javaPrimitiveType
            Class.forName("android.view.SurfaceControl")
                .getMethod("screenshot", Rect::class.java, int, int, int)
                .invoke(null, Rect(), metrics.widthPixels, metrics.heightPixels, 0) as? Bitmap
        } catch (e: Throwable) {
            Log.w("ScreenShotSystem", "system screenshot unavailable: $e")
            null
        }
    }
}
