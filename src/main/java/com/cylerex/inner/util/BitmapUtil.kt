package com.cylerex.inner.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import java.io.File
import java.io.FileOutputStream

object BitmapUtil {

    private const val BLUR_RADIUS = 8

    /**
     * The area is clipped to the bitmap; null when nothing of it lies on the bitmap. With recycle,
     * the source is recycled once a new bitmap was made from it.
     */
    @JvmStatic
    fun cropBitmap(bitmap: Bitmap, x: Int, y: Int, width: Int, height: Int, recycle: Boolean): Bitmap? {
        val area = Rect(x, y, x + width, y + height)
        if (width <= 0 || height <= 0 || !area.intersect(0, 0, bitmap.width, bitmap.height)) {
            return null
        }
        val result = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height())
        if (recycle && result != bitmap) {
            bitmap.recycle()
        }
        return result
    }

    @JvmStatic
    fun saveBitmapToFile(bitmap: Bitmap, file: File): Boolean {
        return try {
            FileOutputStream(file).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * A box blur, horizontal then vertical, on a copy of the bitmap; null for null.
     */
    @JvmStatic
    fun blur(context: Context, bitmap: Bitmap?, recycle: Boolean): Bitmap? {
        bitmap ?: return null
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        blurLines(pixels, w, h, 1, w)
        blurLines(pixels, h, w, w, 1)
        if (recycle) {
            bitmap.recycle()
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * Averages each pixel with its neighbours within BLUR_RADIUS along one direction: lines of
     * [length] pixels, [step] apart inside a line and [lineStep] apart between lines.
     */
    private fun blurLines(pixels: IntArray, length: Int, lines: Int, step: Int, lineStep: Int) {
        val line = IntArray(length)
        for (l in 0 until lines) {
            val start = l * lineStep
            for (i in 0 until length) {
                line[i] = pixels[start + i * step]
            }
            for (i in 0 until length) {
                var a = 0
                var r = 0
                var g = 0
                var b = 0
                val from = maxOf(0, i - BLUR_RADIUS)
                val to = minOf(length - 1, i + BLUR_RADIUS)
                for (k in from..to) {
                    val c = line[k]
                    a += c ushr 24
                    r += c shr 16 and 0xFF
                    g += c shr 8 and 0xFF
                    b += c and 0xFF
                }
                val n = to - from + 1
                pixels[start + i * step] = (a / n shl 24) or (r / n shl 16) or (g / n shl 8) or (b / n)
            }
        }
    }
}
