/*
 * A second Xlog-backed channel for tracking events that writes to filesDir/jtAppTrack with a
 * "_track" name suffix. It shares JTLog's extra prefix, expiry cleanup and upload path. JTLog.init
 * calls init; before that the instance is null and onEvent does nothing.
 */
package com.zenvetix.android.log

import android.app.Application
import android.content.Context

import com.tencent.mars.xlog.Xlog

import java.io.File

/**
 * log 数据埋点信息
 */
object JTrack {
	private val TAG = JTrack::class.java.simpleName
	
	@JvmStatic
	fun init(application: Application,logConfig: LogConfig) {
		// 日志目录路径
		val logDirectoryPath = application.filesDir.absolutePath + File.separator + DIRECTORY_NAME
		// 日志文件名前缀
		val namePrefix = "${logConfig.namePrefix}_track"
		// 实例
		instance = LogInstance(
			Xlog(),
			logConfig.level,
			0,
			"",
			logDirectoryPath,
			namePrefix,
			logConfig.cacheDays
		)
		// 配置 是否开启 console log 开关
		instance?.setConsoleLogOpen(logConfig.consoleLogOpen)
		instance?.i(JTLog.extra, TAG, "track init success")
		
		// 删除过期文件
		JTLog.deleteFiles(File(logDirectoryPath), logConfig.cacheDays, namePrefix)
	}
	
	/**
	 * 记录日志信息
	 *
	 * @param tag     tag
	 * @param message 日志信息
	 */
	@JvmStatic
	fun onEvent(tag: String, message: String?) {
		onEvent(tag, message, false)
	}
	
	/**
	 * 记录日志信息
	 *
	 * @param tag     tag
	 * @param message 日志信息
	 */
	@JvmStatic
	fun onEvent(tag: String, message: String?, isDebugMode: Boolean) {
		// Flushing synchronously after each write puts the event on disk before the call returns,
		// at the cost of blocking the caller.
		instance?.i(JTLog.extra, tag, message)
		instance?.appenderFlushSync()
		if (isDebugMode) {
			// Debug mode also copies the event into the main log.
			JTLog.i(tag, message)
		}
	}
	
	/**
	 * 上传 track 日志
	 */
	@JvmStatic
	fun upload(context: Context, uploadDate: String? = null, isForce: Boolean = false, isJustToday: Boolean = true) {
		// Passes justInit as true and points the main upload routine at this channel's directory.
		JTLog.upload(context, uploadDate, isForce, isJustToday, true, DIRECTORY_NAME)
	}
	
	private var instance: LogInstance? = null
	private const val DIRECTORY_NAME = "jtAppTrack"
}
