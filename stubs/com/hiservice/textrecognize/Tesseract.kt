// Part of the stand-in for the OCR client in com.hiservice.textrecognize, which no
// registry here serves: the local hand-off to Debian's tesseract-ocr that both OCR stand-ins
// (this package and com.google.mlkit.vision.text) use. The bitmap is written as a binary PPM to
// the system temp dir and `tesseract <file> stdout [-l <lang>] tsv` is run; its word rows are
// grouped into lines.
package com.hiservice.textrecognize

import android.graphics.Bitmap
import java.io.File
import java.io.IOException
import java.util.Locale

/** One recognised line: its words joined by spaces and the union of their boxes. */
internal class OcrLine(
    val blockNum: Int,
    val parNum: Int,
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)

internal object Tesseract {

    /** Languages installed for tesseract, asked once; empty when tesseract cannot run. */
    val installedLanguages: Set<String> by lazy {
        // The first line is "List of available languages in ...", the rest one name a line.
        execute(listOf("tesseract", "--list-langs"))
            ?.lines()?.drop(1)?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet()
            ?: emptySet()
    }

    /**
     * Maps a language asked by a caller to an installed tesseract language, or null for auto
     * (tesseract's default). Empty means auto; an installed name is used as it is; an ISO code
     * such as "fr" is mapped to its three-letter form ("fra") when that is installed.
     */
    fun languageFor(language: String): String? {
        if (language.isBlank()) return null
        if (language in installedLanguages) return language
        val iso3 = try {
            Locale.forLanguageTag(language).isO3Language
        } catch (e: Exception) {
            return null
        }
        return iso3.takeIf { it.isNotEmpty() && it in installedLanguages }
    }

    /** Recognises [bitmap]; null when tesseract cannot run or fails. */
    fun recognize(bitmap: Bitmap, language: String?): List<OcrLine>? {
        val image = try {
            File.createTempFile("ocr", ".ppm")
        } catch (e: IOException) {
            return null
        }
        try {
            writePpm(bitmap, image)
            val command = mutableListOf("tesseract", image.absolutePath, "stdout")
            if (language != null) command += listOf("-l", language)
            command += "tsv"
            return execute(command)?.let(::parseTsv)
        } catch (e: IOException) {
            return null
        } finally {
            image.delete()
        }
    }

    /** Writes the pixels as a binary PPM (P6), blending any transparency onto white. */
    private fun writePpm(bitmap: Bitmap, file: File) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val bytes = ByteArray(pixels.size * 3)
        pixels.forEachIndexed { i, argb ->
            val alpha = argb ushr 24
            for (c in 0..2) {
                val value = (argb shr (16 - 8 * c)) and 0xFF
                bytes[i * 3 + c] = ((value * alpha + 255 * (255 - alpha)) / 255).toByte()
            }
        }
        file.outputStream().buffered().use {
            it.write("P6\n$width $height\n255\n".toByteArray(Charsets.US_ASCII))
            it.write(bytes)
        }
    }

    /** Runs [command] and returns its stdout, or null on failure; stderr is discarded. */
    private fun execute(command: List<String>): String? = try {
        val process = ProcessBuilder(command)
            .redirectError(ProcessBuilder.Redirect.to(File("/dev/null")))
            .start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        if (process.waitFor() == 0) output else null
    } catch (e: IOException) {
        null
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        null
    }

    /**
     * Reads tesseract's TSV (level, page_num, block_num, par_num, line_num, word_num, left, top,
     * width, height, conf, text): keeps the word rows (level 5) with text and groups them by
     * (block_num, par_num, line_num) in reading order.
     */
    private fun parseTsv(tsv: String): List<OcrLine> {
        val lines = LinkedHashMap<Triple<Int, Int, Int>, MutableList<List<String>>>()
        for (row in tsv.lineSequence()) {
            val cols = row.split('\t')
            if (cols.size < 12 || cols[0] != "5" || cols[11].isBlank()) continue
            val key = Triple(cols[2].toInt(), cols[3].toInt(), cols[4].toInt())
            lines.getOrPut(key) { mutableListOf() } += cols
        }
        return lines.map { (key, words) ->
            OcrLine(
                blockNum = key.first,
                parNum = key.second,
                text = words.joinToString(" ") { it[11].trim() },
                left = words.minOf { it[6].toInt() },
                top = words.minOf { it[7].toInt() },
                right = words.maxOf { it[6].toInt() + it[8].toInt() },
                bottom = words.maxOf { it[7].toInt() + it[9].toInt() },
            )
        }
    }
}
