/*
 * Derives colours from bitmaps with the AndroidX Palette library and adjusts packed RGB colours.
 * The synchronous and suspend entry points build a palette the same way, with default filters
 * removed and an optional region applied. They either return the palette or choose black or white
 * as a contrast colour, based on the dominant colour's luminance. The suspend variants run the
 * pixel work on the IO dispatcher. The remaining helpers brighten or darken each channel by ten
 * percent, and map a grey level to a black or white foreground.
 */
package com.cylerex.inner.util

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PaletteUtils {
    suspend fun createPaletteAsync(bitmap: Bitmap) {
        Palette.from(bitmap)
            .clearFilters()
            .generate { palette ->
                //提取到颜色
                val dominantColor = palette?.getDominantColor(-0x777778)
            }
    }

    @JvmStatic
    fun createPaletteSync(bitmap: Bitmap, rect: Rect?): Int {
        val builder = Palette.from(bitmap)
        // Removing the default filters lets near-black and near-white swatches count, so a dark or
        // pale image still yields its real dominant colour.
        builder.clearFilters()
        // The rect is in bitmap pixel coordinates; a null rect samples the whole bitmap.
        if (null != rect) builder.setRegion(rect.left, rect.top, rect.right, rect.bottom)
        val p = builder.generate()
        //提取到颜色
        val dominantColor =  p.getDominantColor(-0x777778)
        Log.i("SkyFull", "dominantColor:$dominantColor")
        Log.i("SkyFull", "calculateLuminance:" + ColorUtils.calculateLuminance(dominantColor))
        // Luminance runs from 0 to 1: white (1.0) gets black text, and pure blue (about 0.07) gets
        // white.
        return if (ColorUtils.calculateLuminance(dominantColor) >= 0.5) {
            Color.BLACK
        } else Color.WHITE
    }

    @JvmStatic
    suspend fun getReverseColor(bitmap: Bitmap, rect: Rect?): Int {
        // Palette generation blocks while it scans pixels, so it runs on IO, and the caller
        // resumes with the result in its own context.
        return withContext(Dispatchers.IO) {
            val builder = Palette.from(bitmap)
            builder.clearFilters()
            if (null != rect) builder.setRegion(rect.left, rect.top, rect.right, rect.bottom)
            val palette = builder.generate()
            val dominantColor = palette.getDominantColor(-0x777778)
            if (ColorUtils.calculateLuminance(dominantColor) >= 0.5) {
                Color.BLACK
            } else Color.WHITE
        }
    }

    @JvmStatic
    suspend fun generatePalette(bitmap: Bitmap, rect: Rect?): Palette {
        return withContext(Dispatchers.IO) {
            val builder = Palette.from(bitmap)
            builder.clearFilters()
            if (null != rect) builder.setRegion(rect.left, rect.top, rect.right, rect.bottom)
            builder.generate()
        }
    }

    //变亮调整
    @JvmStatic
    fun colorEasy(rgbValues: Int): Int {
        // Alpha is dropped here, and Color.rgb returns a fully opaque colour.
        var red = rgbValues shr 16 and 0xFF
        var green = rgbValues shr 8 and 0xFF
        var blue = rgbValues and 0xFF
        // A zero channel is first raised to 10 so that the multiply can lift it: 0 becomes 10,
        // then 11.
        if (red == 0) {
            red = 10
        }
        if (green == 0) {
            green = 10
        }
        if (blue == 0) {
            blue = 10
        }
        // Keep each channel within 0..255 so it does not spill into the neighbouring one
        red = Math.floor(red * 1.1).toInt().coerceAtMost(255)
        green = Math.floor(green * 1.1).toInt().coerceAtMost(255)
        blue = Math.floor(blue * 1.1).toInt().coerceAtMost(255)
        return Color.rgb(red, green, blue)
    }

    //变深调整
    @JvmStatic
    fun colorBurn(rgbValues: Int): Int {
        var red = rgbValues shr 16 and 0xFF
        var green = rgbValues shr 8 and 0xFF
        var blue = rgbValues and 0xFF
        // Scaling by 0.9 with floor keeps each channel within 0..255, so no clamp is needed; 200
        // becomes 180 and 1 becomes 0.
        red = Math.floor(red * 0.9).toInt()
        green = Math.floor(green * 0.9).toInt()
        blue = Math.floor(blue * 0.9).toInt()
        return Color.rgb(red, green, blue)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun getGrayLevel(color: Color): Double {
        // Weighted luma in 0..1 from channel values, which Color gives in 0..1; the weights are
        // the ITU-R BT.601 coefficients.
        return 0.299 * color.red() + 0.587 * color.green() + 0.114 * color.blue()
    }

    /**
     * Only a grey level strictly above 0.5 gives black, so exactly 0.5 gives white.
     */
    fun getReverseForegroundColor(grayLevel: Double): Int {
        return if (grayLevel > 0.5) {
            Color.BLACK
        } else {
            Color.WHITE
        }
    }
}
