/*
 * Room access to offline app records: queryByKey returns null when no row has the appId, insert
 * replaces any row it conflicts with rather than failing, and delete removes the row matching the
 * entity's primary key.
 */
package com.zenvetix.android.sandbox.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * @Description  离线 APP 信息的 Room 访问接口
 */
@Dao
interface WebAppDao {
    @Query("SELECT * FROM WebAppInfo WHERE appId = :appId")
    fun queryByKey(appId: String): WebAppInfo?

    @Query("SELECT * FROM WebAppInfo")
    fun queryAll(): List<WebAppInfo>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(info: WebAppInfo)

    @Delete
    fun delete(info: WebAppInfo)
}
