package com.cylerex.inner.media.projection

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.Text.TextBlock
import com.google.mlkit.vision.text.TextRecognition

/**
 * Frames and snapshots are handled on a thread of their own.
 */
internal fun createProjectionHandler(): Handler {
    val handlerThread = HandlerThread("media_projection")
    handlerThread.start()
    return Handler(handlerThread.looper)
}

internal fun createMainHandler(): Handler = Handler(Looper.getMainLooper())

/**
 * Copies the RGBA_8888 plane; rows may be padded past the image width, and the padding is cut off.
 */
internal fun Image.toBitmap(): Bitmap {
    val plane = planes[0]
    val rowPadding = plane.rowStride - plane.pixelStride * width
    val bitmap = Bitmap.createBitmap(
        width + rowPadding / plane.pixelStride,
        height,
        Bitmap.Config.ARGB_8888
    )
    bitmap.copyPixelsFromBuffer(plane.buffer)
    return if (rowPadding == 0) bitmap else Bitmap.createBitmap(bitmap, 0, 0, width, height)
}

internal fun processImage(context: Context, image: Image): Text {
    return TextRecognition.process(image.toBitmap())
}

/**
 * The last block that contains the point, as MediaProjectionService.detectText picks blocks.
 */
internal fun Text.findBlock(x: Int, y: Int): TextBlock? {
    return textBlocks.findLast { it.boundingBox?.contains(x, y) == true }
}
