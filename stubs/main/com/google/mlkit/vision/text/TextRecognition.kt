// Stand-in for ML Kit's text recognition client: recognition is handed on to Debian's
// tesseract-ocr (the "tesseract" program); paragraphs become blocks, their lines lines.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.ImageConvertUtils
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.io.IOException

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() : Closeable {
    fun process(image: InputImage): Task<Text> = try {
        Tasks.forResult(recognize(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun close() {}

    /** Text is read whichever way it is turned: the quarter turn read with the most confidence wins. */
    private fun recognize(image: InputImage): Text {
        val upright = ImageConvertUtils.getInstance().getUpRightBitmap(image)
        val out = listOf(0f, 90f, 270f).map { degrees ->
            val turn = Matrix().apply { postRotate(degrees) }
            tesseract(Bitmap.createBitmap(upright, 0, 0, upright.width, upright.height, turn, false))
        }.maxBy { it.second }.first
        val blocks = out.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }.map { block ->
            Text.TextBlock(block, block.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { Text.Line(it) })
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }

    /** The text tesseract reads, and the sum of its words' confidences. */
    private fun tesseract(bitmap: Bitmap): Pair<String, Double> {
        val base = File.createTempFile("ocr", "")
        val read = listOf(".png", ".txt", ".tsv").map { File(base.path + it) }
        try {
            read[0].outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", read[0].path, base.path, "txt", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            if (process.waitFor() != 0) throw IOException("tesseract failed")
            // tsv columns: level, page, block, paragraph, line, word, left, top, width, height, conf, text
            val words = read[2].readLines().drop(1).map { it.split('\t') }.filter { it.size == 12 && it[11].isNotBlank() }
            return read[1].readText() to words.sumOf { it[10].toDouble().coerceAtLeast(0.0) }
        } finally {
            (read + base).forEach { it.delete() }
        }
    }
}
