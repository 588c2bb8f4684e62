// Stand-in for ML Kit's LocalModel: names a bundled model file.
package com.google.mlkit.common.model

class LocalModel private constructor(val assetFilePath: String?) {
    class Builder {
        private var path: String? = null
        fun setAssetFilePath(path: String) = apply { this.path = path }
        fun build() = LocalModel(path)
    }
}
