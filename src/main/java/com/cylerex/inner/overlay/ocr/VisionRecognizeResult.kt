package com.cylerex.inner.overlay.ocr

import java.io.Serializable

/**
 * The OCR engine's answer as Gson reads it from its JSON: one block per recognised line.
 */
data class VisionRecognizeResult(val code: Int, val msg: String?, val blocks: List<Block>)

data class Block(val text: String, val rect: SerializableRect, val blockCorners: List<BlockCorner>)

data class BlockCorner(val x: Int, val y: Int)

data class SerializableRect(val left: Int, val top: Int, val right: Int, val bottom: Int) : Serializable
