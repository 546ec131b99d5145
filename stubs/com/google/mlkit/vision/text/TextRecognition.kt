// Stand-in for ML Kit text recognition (com.google.mlkit.vision.text), which no registry here
// serves. Instead of ML Kit's recogniser it hands the bitmap to Debian's tesseract-ocr through
// the shared hand-off in com.hiservice.textrecognize (auto language), synchronously.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.hiservice.textrecognize.Tesseract

object TextRecognition {

    /**
     * Recognises [bitmap]: one Line per tesseract line, grouped into TextBlocks by tesseract's
     * (block, paragraph). An empty Text when tesseract cannot run.
     */
    fun process(bitmap: Bitmap): Text {
        val lines = Tesseract.recognize(bitmap, null) ?: return Text("", emptyList())
        val blocks = lines.groupBy { it.blockNum to it.parNum }.values.map { group ->
            Text.TextBlock(
                text = group.joinToString("\n") { it.text },
                lines = group.map { Text.Line(it.text, Rect(it.left, it.top, it.right, it.bottom)) },
                boundingBox = Rect(
                    group.minOf { it.left },
                    group.minOf { it.top },
                    group.maxOf { it.right },
                    group.maxOf { it.bottom },
                ),
            )
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }
}
