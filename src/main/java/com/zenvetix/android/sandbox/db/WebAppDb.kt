/*
 * Provides one process-wide Room database of WebAppInfo rows, built once through a holder object
 * using the sandbox client's context.
 */
package com.zenvetix.android.sandbox.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.zenvetix.android.sandbox.JtWebSandboxClient

/**
 * @Description  Room 访问数据库类
 */
@Database(entities = [WebAppInfo::class], version = 2, exportSchema = false)
abstract class WebAppDb : RoomDatabase() {
    abstract val webAppDao: WebAppDao

    companion object {
        private val instance: WebAppDb = InstanceHolder.sSingle

        fun getInstance(): WebAppDb {
            return instance
        }

        const val DB_NAME = "JT_WEB_OFFLINE_INFO_DATA.db"
    }

    private object InstanceHolder {
        /**
         * Main-thread queries are allowed, and a schema version change drops and recreates tables,
         * losing stored rows.
         */
        val sSingle: WebAppDb = Room.databaseBuilder(
            JtWebSandboxClient.getInstance().context,
            WebAppDb::class.java,
            DB_NAME
        )
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()
    }
}
