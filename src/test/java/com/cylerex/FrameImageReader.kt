package com.cylerex

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.Image
import android.media.ImageReader
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands for the capture device, which Robolectric cannot run: the service's ImageReader hands out
 * [frame] as its latest image, as a screen frame would arrive.
 */
@Implements(ImageReader::class)
class ShadowFrameImageReader {
    companion object {
        var frame: Bitmap? = null
    }

    @Implementation
    fun acquireLatestImage(): Image? = frame?.let { FrameImage(it) }
}

/** One RGBA_8888 plane holding the bitmap's pixels. */
class FrameImage(private val bitmap: Bitmap) : Image() {
    private val plane = object : Plane() {
        private val pixels = ByteBuffer.allocate(bitmap.byteCount).also {
            bitmap.copyPixelsToBuffer(it)
            it.rewind()
        }
        override fun getRowStride() = bitmap.width * 4
        override fun getPixelStride() = 4
        override fun getBuffer(): ByteBuffer = pixels
    }

    override fun getFormat() = PixelFormat.RGBA_8888
    override fun getWidth() = bitmap.width
    override fun getHeight() = bitmap.height
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = arrayOf(plane)
    override fun close() {}
}
