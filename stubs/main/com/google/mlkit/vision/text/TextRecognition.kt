// Stand-in for ML Kit's text recognition client: recognition is handed on to Debian's
// tesseract-ocr (the "tesseract" program); paragraphs become blocks, their lines lines.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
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

    private fun recognize(image: InputImage): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { ImageConvertUtils.getInstance().getUpRightBitmap(image).compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IOException("tesseract failed")
            val blocks = out.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }.map { block ->
                Text.TextBlock(block, block.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { Text.Line(it) })
            }
            return Text(blocks.joinToString("\n") { it.text }, blocks)
        } finally {
            png.delete()
        }
    }
}
