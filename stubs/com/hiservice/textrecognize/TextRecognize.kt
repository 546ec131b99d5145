// Stand-in for the OCR client in com.hiservice.textrecognize, which no registry here
// serves. Recognition is real but local: the bitmap goes to Debian's tesseract-ocr (see
// Tesseract.kt). No Google service can be reached from here, so tesseract serves every request
// even when Google OCR is enabled with a key; the switches are kept and the debug switch logs
// each request with the language asked and the engine that served it.
package com.hiservice.textrecognize

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import com.google.gson.Gson
import com.hiservice.core.HaveFun

private const val TAG = "StubOcr"

private var googleOcrEnable = false
private var googleOcrKey: String? = null
private var googleOcrDebug = false

fun setGoogleOcrEnable(enable: Boolean) {
    googleOcrEnable = enable
}

fun setGoogleOcrKey(key: String?) {
    googleOcrKey = key
}

fun setGoogleOcrDebug(debug: Boolean) {
    googleOcrDebug = debug
}

/**
 * Recognises the text in [bitmap], first rotated by [rotation] degrees, in [language] (an ISO
 * code; empty for auto). Returns JSON `{"code":200,"msg":"success","blocks":[...]}` with one
 * block per line, or null when tesseract cannot run.
 */
fun HaveFun.visionChooseRecognizes(bitmap: Bitmap, rotation: Int, language: String): String? {
    val source = if (rotation % 360 == 0) bitmap else {
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
    val tesseractLanguage = Tesseract.languageFor(language)
    if (googleOcrDebug) {
        val google = if (googleOcrEnable) {
            " (Google OCR requested${if (googleOcrKey.isNullOrEmpty()) " without a key" else ""}," +
                " not reachable here)"
        } else ""
        Log.d(TAG, "recognize: language '$language' -> engine tesseract, " +
            "language ${tesseractLanguage ?: "auto"}$google")
    }
    val lines = Tesseract.recognize(source, tesseractLanguage) ?: return null
    val blocks = lines.map {
        OcrBlock(
            text = it.text,
            rect = OcrRect(it.left, it.top, it.right, it.bottom),
            blockCorners = listOf(
                OcrPoint(it.left, it.top),
                OcrPoint(it.right, it.top),
                OcrPoint(it.right, it.bottom),
                OcrPoint(it.left, it.bottom),
            ),
        )
    }
    return Gson().toJson(OcrResponse(200, "success", blocks))
}

private class OcrResponse(val code: Int, val msg: String, val blocks: List<OcrBlock>)

private class OcrBlock(val text: String, val rect: OcrRect, val blockCorners: List<OcrPoint>)

private class OcrRect(val left: Int, val top: Int, val right: Int, val bottom: Int)

private class OcrPoint(val x: Int, val y: Int)
