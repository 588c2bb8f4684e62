// Stand-in for Luban's OnRenameListener: names the compressed file.
package top.zibin.luban

fun interface OnRenameListener {
    fun rename(filePath: String): String
}
