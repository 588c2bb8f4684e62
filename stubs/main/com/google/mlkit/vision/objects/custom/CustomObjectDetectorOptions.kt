// Stand-in for ML Kit's CustomObjectDetectorOptions.
package com.google.mlkit.vision.objects.custom

import com.google.mlkit.common.model.LocalModel

/**
 * The builder's settings are ignored; only the local model is kept.
 */
class CustomObjectDetectorOptions private constructor(val localModel: LocalModel) {
    class Builder(private val localModel: LocalModel) {
        fun setDetectorMode(mode: Int) = this
        fun enableMultipleObjects() = this
        fun enableClassification() = this
        fun setMaxPerObjectLabelCount(count: Int) = this
        fun build() = CustomObjectDetectorOptions(localModel)
    }
}
