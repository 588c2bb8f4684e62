/*
 * Converts camera Image frames into a caller-supplied Bitmap with RenderScript's YUV-to-RGB
 * intrinsic. Each call wraps the image in a YuvFrame, rebuilds the allocations only when the
 * frame's shape changes, then copies the bytes in, runs the intrinsic and copies the RGBA result
 * out. The buffers and allocations are shared between calls, so conversion is synchronized.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type
import java.nio.ByteBuffer

class YuvConverter(context: Context) {
    private val renderScript: RenderScript = RenderScript.create(context)
    private val yuvToRgbScript: ScriptIntrinsicYuvToRGB = ScriptIntrinsicYuvToRGB.create(
        renderScript,
        Element.U8_4(renderScript)
    )
    /**
     * Null before the first call, and afterwards the last frame's buffer, which is handed to the
     * next YuvFrame.
     */
    private var yuvBuffer: ByteBuffer? = null

    /**
     * Created on the first conversion, so the later non-null assertions rely on needsReallocation
     * having run.
     */
    private var inputAllocation: Allocation? = null
        private var outputAllocation: Allocation? = null
        private var yuvBytes = ByteArray(0)

        /**
         * True on the first call, or when width, height, YUV format or buffer capacity differ from
         * the current allocation. For example, switching from 640x480 to 1280x720 frames forces
         * new allocations.
         */
        private fun needsReallocation(image: Image, yuvFrame: YuvFrame): Boolean {
            return inputAllocation == null || inputAllocation!!.type.x != image.width || inputAllocation!!.type.y != image.height || inputAllocation!!.type.yuv != yuvFrame.format || yuvBytes.size != yuvFrame.buffer.capacity()
        }

        @Synchronized
        fun convertToBitmap(image: Image, output: Bitmap) {
            val yuvFrame = YuvFrame(image, yuvBuffer)
            yuvBuffer = yuvFrame.buffer
            if (needsReallocation(image, yuvFrame)) {
                val yuvTypeBuilder = Type.Builder(
                    renderScript,
                    Element.U8(renderScript)
                )
                    .setX(image.width)
                    .setY(image.height)
                    .setYuvFormat(yuvFrame.format)
                inputAllocation = Allocation.createTyped(
                    renderScript,
                    yuvTypeBuilder.create(),
                    Allocation.USAGE_SCRIPT
                )
                // Sized to the buffer capacity so that one bulk read fills it.
                yuvBytes = ByteArray(yuvFrame.buffer.capacity())
                val rgbTypeBuilder = Type.Builder(
                    renderScript,
                    Element.RGBA_8888(renderScript)
                )
                    .setX(image.width)
                    .setY(image.height)
                // This has the same width and height as the input, and the intrinsic's four-byte
                // output matches RGBA_8888, so the output bitmap must have these dimensions for
                // copyTo.
                outputAllocation = Allocation.createTyped(
                    renderScript,
                    rgbTypeBuilder.create(),
                    Allocation.USAGE_SCRIPT
                )
            }

            // Pass the YUV data to the input Element of the intrinsic.
            yuvFrame.buffer[yuvBytes]
            inputAllocation!!.copyFrom(yuvBytes)

            inputAllocation!!.copyFrom(yuvBytes)

            // Set our Allocation object as the input of the intrinsic Element.
            yuvToRgbScript.setInput(inputAllocation)

            // Execute the script, then copy the resulting image data
            // to the output bitmap.
            yuvToRgbScript.forEach(outputAllocation)
            outputAllocation!!.copyTo(output)
        }
}
