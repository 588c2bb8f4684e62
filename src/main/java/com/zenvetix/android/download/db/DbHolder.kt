/*
 * SQLite store of download records in jt_download.db, one row per task id holding url, path,
 * downloaded position and size; DownloadManager reads a row before each download and updates the
 * position as bytes arrive.
 */
package com.zenvetix.android.download.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 下载记录数据库
 */
class DbHolder(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "jt_download.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE (id TEXT PRIMARY KEY, url TEXT, path TEXT, location INTEGER, size INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun getFileInfo(id: String): FileInfo? {
        readableDatabase.rawQuery("SELECT id, url, path, location, size FROM $TABLE WHERE id = ?", arrayOf(id)).use {
            // No row for the id means the download starts fresh.
            if (!it.moveToFirst()) return null
            return FileInfo(it.getString(0), it.getString(1), it.getString(2), it.getLong(3), it.getLong(4))
        }
    }

    fun saveFile(info: FileInfo) {
        val values = ContentValues().apply {
            put("id", info.id)
            put("url", info.url)
            put("path", info.filePath)
            put("location", info.downloadLocation)
            put("size", info.size)
        }
        // A row with the same id is replaced, so every column is rewritten.
        writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun updateLocation(id: String, location: Long) {
        val values = ContentValues().apply { put("location", location) }
        // Changes only the position; an id without a row updates nothing.
        writableDatabase.update(TABLE, values, "id = ?", arrayOf(id))
    }

    companion object {
        private const val TABLE = "download_file"
    }
}
