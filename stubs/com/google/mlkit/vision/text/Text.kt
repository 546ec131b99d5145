// Stand-in for ML Kit text recognition's result types (com.google.mlkit.vision.text), which no
// registry here serves: plain holders of text and boxes.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {

    class TextBlock(val text: String, val lines: List<Line>, val boundingBox: Rect?)

    class Line(val text: String, val boundingBox: Rect?)
}
