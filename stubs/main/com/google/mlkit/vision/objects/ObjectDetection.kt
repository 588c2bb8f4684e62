// Stand-in for ML Kit's object detection client: no detection model runs on the JVM, so it finds
// no objects.
package com.google.mlkit.vision.objects

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.objects.custom.CustomObjectDetectorOptions
import java.io.Closeable

object ObjectDetection {
    @JvmStatic
    fun getClient(options: CustomObjectDetectorOptions) = ObjectDetector()
}

class ObjectDetector internal constructor() : Closeable {
    fun process(image: InputImage): Task<List<DetectedObject>> = Tasks.forResult(emptyList())

    override fun close() {}
}

class DetectedObject(val labels: List<Label>) {
    class Label(val text: String, val confidence: Float)
}
