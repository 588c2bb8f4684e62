/*
 * Thin wrappers over the java.io and Kotlin file extensions, plus a streaming unzip.
 */
package com.zenvetix.android.sandbox.utils

import java.io.File
import java.util.zip.ZipInputStream

/**
 * 离线包文件操作
 */
object FileUtils {

    /**
     * Returns false if anything is left behind; some files may already be gone.
     */
    fun deleteDir(dir: File): Boolean = dir.deleteRecursively()

    /**
     * 同目录下改名，目标已存在时失败
     */
    fun rename(file: File, newName: String): Boolean = file.renameTo(File(file.parentFile, newName))

    fun unzip(zipFile: File, targetDir: File) {
        ZipInputStream(zipFile.inputStream().buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val out = File(targetDir, entry.name)
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    // Parents are made for each file, so archives without directory entries, or
                    // with them listed later, still extract. Existing files are overwritten.
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }
}
