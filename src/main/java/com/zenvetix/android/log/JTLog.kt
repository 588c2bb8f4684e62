/*
 * A process-wide logging facade that formats messages at five levels and forwards them to a
 * swappable LogInstance backend, then gathers dated .xlog files for upload. Until init succeeds,
 * calls go to a LogInstance built on DebugLogImpl. init swaps in an Xlog-backed instance writing
 * under filesDir/jtAppLog, starts JTrack, and schedules cleanup of expired files. init returns
 * early unless the process-name hash equals app_key's hash, or isJustUploadEngine is set. upload
 * flushes synchronously, filters file names by date and hands the list to LogUploadEngine together
 * with the public fields stored by init.
 */
package com.zenvetix.android.log

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.zenvetix.android.log.env.CountryHost
import com.zenvetix.android.log.ui.LogDatePickerDialog
import com.zenvetix.android.log.upload.LogUploadEngine
import com.tencent.mars.xlog.Xlog

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar

import kotlin.concurrent.thread
import kotlin.math.abs

@SuppressLint("SimpleDateFormat")
object JTLog {
	
	// 应用
	var application: Application? = null
		/**
		 * Only init assigns this, and only after the process check passes.
		 */
		private set
	
	// tag
	private val TAG = JTLog::class.java.simpleName
	
	// log 是 instance
	private var instance = LogInstance(DebugLogImpl(), 0, 0, "", "", "", 7)
	
	// log 统一公共 Field
	private var publicField = LogPublicField("", "")
	
	// log 统一环境变量
	var env = 2
		private set
	
	// log 统一 国家 Host，用于区分 国内和国外
	var countryHost = CountryHost.CN
		private set
	
	// log 其它参数
	var extra: String = ""
		/**
		 * Passed as the first argument to every backend call, here and in JTrack.
		 */
		private set
	
	// 上传引擎
	private var uploadEngine: LogUploadEngine = LogUploadEngine()
	
	/**
	 * 退出程序 flush log到硬盘，并 停止 log 记录
	 */
	@JvmStatic
	fun appenderClose() {
		instance.appenderClose()
	}
	
	/**
	 * 将 当前 内存中的log 文件写入到硬盘
	 */
	@JvmStatic
	fun appenderFlush() {
		instance.appenderFlush()
	}
	
	/**
	 * 同步将 当前 内存中的log 文件写入到硬盘
	 */
	@JvmStatic
	fun appenderFlushSync() {
		instance.appenderFlushSync()
	}
	
	/**
	 * All five level methods format the same way: String.format runs only when varargs are given
	 * and the message is non-null, so d("T", "a %d", 5) logs "a 5" while d("T", "100%") passes the
	 * text through untouched.
	 */
	@JvmStatic
	fun d(tag: String, message: String?, vararg obj: Any?) {
		var msg = message
		if (obj.isNotEmpty() && msg != null) {
			msg = String.format(msg, *obj)
		}
		instance.d(extra, tag, msg)
	}
	
	@JvmStatic
	fun e(tag: String, message: String?, vararg obj: Any?) {
		var msg = message
		if (obj.isNotEmpty() && msg != null) {
			msg = String.format(msg, *obj)
		}
		instance.e(extra, tag, msg)
	}
	
	/**
	 * Reads the first line of /proc/<pid>/cmdline and trims characters up to space, which strips
	 * the trailing NUL padding; any failure falls back to "main".
	 */
	private fun getProcessName(pid: Int): String {
		var reader: BufferedReader? = null
		try {
			reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
			var processName = reader.readLine()
			if (!TextUtils.isEmpty(processName)) {
				processName = processName.trim { it <= ' ' }
			}
			return processName
		} catch (throwable: Throwable) {
			throwable.printStackTrace()
		} finally {
			try {
				reader?.close()
			} catch (exception: IOException) {
				exception.printStackTrace()
			}
			
		}
		return "main"
	}
	
	/**
	 * 获取进程名称的哈希值
	 *
	 * @return
	 */
	@JvmStatic
	fun getProcessNameHashCode(): String {
		// API 28 and later ask the framework; older versions read /proc.
		val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			Application.getProcessName()
		} else {
			getProcessName(Process.myPid())
		}
		// A hash of -123 yields "123"; abs leaves Int.MIN_VALUE negative, so that one hash keeps
		// its minus sign.
		return abs(processName.hashCode()).toString()
	}
	
	@JvmStatic
	fun i(tag: String, message: String?, vararg obj: Any?) {
		var msg = message
		if (obj.isNotEmpty() && msg != null) {
			msg = String.format(msg, *obj)
		}
		instance.i(extra, tag, msg)
	}
	
	/**
	 * log 相关父类必须先初始化
	 *
	 * @param application
	 * @param isJustUploadEngine 为 true 时跳过进程校验
	 */
	@JvmStatic
	fun init(
		application: Application,
		config: LogConfig,
		publicField: LogPublicField,
		env: Int = 2,
		countryHost: CountryHost = CountryHost.CN,
		isJustUploadEngine: Boolean = false
	) {
		// 非跳过校验时，仅当 当前进程名 的哈希值与 app_key 的哈希值一致时才初始化
		if (!isJustUploadEngine && getProcessNameHashCode() != abs(publicField.app_key.hashCode()).toString()) {
			// Returning here leaves application null and the DebugLogImpl backend active.
			return
		}
		this.application = application
		this.env = env
		this.countryHost = countryHost
		try {
			// Both libraries must load before Xlog is constructed; if either throws, the catch
			// below logs through the still-default backend.
			System.loadLibrary("c++_shared")
			System.loadLibrary("marsxlog")
			// 日志根目录
			val logDirectoryPath = application.filesDir.absolutePath + File.separator + DIRECTORY_NAME
			// 日志文件名前缀
			val namePrefix = "${config.namePrefix}_log"
			// 创建 xlog 实例
			instance = LogInstance(
				Xlog(),
				config.level,
				0,
				"",
				logDirectoryPath,
				namePrefix,
				config.cacheDays
			)
			// 配置 是否开启 console log 开关
			instance.setConsoleLogOpen(config.consoleLogOpen)
			this.publicField = publicField
			i(TAG, "log init success , publicField is $publicField")
			// Uses the same config but its own directory and a "_track" suffix.
			JTrack.init(application, config)
			// 删除过期文件
			deleteFiles(File(logDirectoryPath), config.cacheDays, namePrefix)
		} catch (throwable: Throwable) {
			printErrStackTrace(TAG, throwable, "log init error")
		}
	}
	
	@JvmStatic
	fun printErrStackTrace(tag: String, tr: Throwable?, message: String?, vararg obj: Any?) {
		var msg = message
		if (obj.isNotEmpty() && msg != null) {
			msg = String.format(msg, *obj)
		}
		instance.printErrStackTrace(extra, tag, tr, msg)
	}
	
	/**
	 * 日历选择器，选择日期，并上传
	 *
	 * @param context activity
	 */
	@JvmStatic
	fun selectDateUpload(context: Activity) {
		// The callback turns the picked date into a yyyyMMdd string and uploads with isForce, so
		// the outcome is shown as a Toast.
		LogDatePickerDialog(
			context,
			Calendar.getInstance()
		) { calendar ->
			val format = SimpleDateFormat("yyyyMMdd")
			val upDateString = format.format(calendar.time)
			Log.d(TAG, "选择了日期->  $upDateString")
			upload(context = context, uploadDate = upDateString, isForce = true, justInit = true)
		}.show()
	}
	
	/**
	 * 设置 环境，并重建上传引擎
	 *
	 * @param env 环境
	 */
	@JvmStatic
	fun setEnv(env: Int) {
		this.env = env
		uploadEngine = LogUploadEngine()
	}
	
	/**
	 * 外部使用 人员手动设置信息给 log 使用，打印时会放在第一行，与 prefix 一样
	 *
	 * @param extra
	 */
	@JvmStatic
	fun setExtra(extra: String?) {
		// The log line interpolates the parameter, so a null argument prints "null" while the
		// stored value is empty.
		this.extra = extra ?: ""
		i(TAG, "log set extra , extra is $extra")
	}
	
	/**
	 * Only a forced upload shows a Toast; otherwise the message goes to logcat alone.
	 */
	private fun showToast(context: Context, message: String?, isForce: Boolean) {
		if (isForce) {
			Toast.makeText(context, message ?: "", Toast.LENGTH_SHORT).show()
		} else {
			Log.d("JTLog", message ?: "")
		}
	}
	
	/**
	 * @param uploadDate  上传的指定日期，如 20220126
	 * @param isForce     是否强制（为 true 时以 Toast 提示结果）
	 * @param isJustToday 未指定日期时，是否过滤掉当日的日志文件
	 *
	 */
	@JvmStatic
	fun upload(
		context: Context,
		uploadDate: String? = null,
		isForce: Boolean = false,
		isJustToday: Boolean = true,
		justInit: Boolean = false,
		directoryName: String = DIRECTORY_NAME
	) {
		// 将现有 内存中的日志 保存至硬盘
		appenderFlushSync()
		// Resolves against the caller's context rather than the stored application.
		val logDirectoryPath = File(context.filesDir, directoryName)
		if (!logDirectoryPath.exists()) {
			showToast(context, "无日志文件", isForce)
			return
		}
		val fileNames = logDirectoryPath.list()
		// list() returns null when the path is not a readable directory, so both cases take this
		// branch.
		if (fileNames.isNullOrEmpty()) {
			showToast(context, "无日志文件", isForce)
			return
		}
		val fileList = mutableListOf<File>()
		// Only .xlog names count. With no date and isJustToday set, any name containing today's
		// yyyyMMdd is skipped as possibly still being written; with a date, only names containing
		// it are kept.
		fileNames.forEach { fileName ->
			if (fileName.endsWith(".xlog")) {
				if (uploadDate.isNullOrEmpty()) {
					if (isJustToday) {
						if (fileName.contains(todayDate)) {
							Log.d(TAG, "$fileName 文件符合条件-> 无日期，被过滤, today date is $todayDate")
						} else {
							Log.d(TAG, "$fileName 文件符合条件-> 无日期，没有被过滤, today date is $todayDate")
							fileList.add(File(logDirectoryPath, fileName))
						}
					} else {
						Log.d(TAG, "$fileName 文件符合条件-> 无日期")
						fileList.add(File(logDirectoryPath, fileName))
					}
				} else {
					if (fileName.contains(uploadDate)) {
						Log.d(TAG, "$fileName 文件符合该日期->  $uploadDate")
						fileList.add(File(logDirectoryPath, fileName))
					} else {
						Log.d(TAG, "$fileName 文件不符合该日期->  $uploadDate")
					}
				}
			} else {
				Log.d(TAG, "$fileName 文件格式不符合")
			}
		}
		if (fileList.isEmpty()) {
			// The wording depends on whether a date was requested.
			val message = if (uploadDate.isNullOrEmpty()) {
				"没有可上传的文件"
			} else {
				"此日期【$uploadDate】没有日志文件"
			}
			showToast(context, message, isForce)
			return
		}
		uploadEngine.upload(fileList, publicField, isForce, justInit)
	}
	
	/** 直接上传指定目录，如 track 要背地 上传
	 *
	 * @param file
	 * @param deleteAfterUpload 上传完毕后是否删除本地日志
	 */
	@JvmStatic
	fun upload(file: File, deleteAfterUpload: Boolean = true) {
		if (file.exists()) {
			// A missing file is ignored without any message; deleteAfterUpload fills both the
			// third and fifth arguments.
			uploadEngine.upload(file, publicField, deleteAfterUpload, true, deleteAfterUpload)
		}
	}
	
	@JvmStatic
	fun v(tag: String, message: String?, vararg obj: Any?) {
		var msg = message
		if (obj.isNotEmpty() && msg != null) {
			msg = String.format(msg, *obj)
		}
		instance.v(extra, tag, msg)
	}
	
	@JvmStatic
	fun w(tag: String, message: String?, vararg obj: Any?) {
		var msg = message
		if (obj.isNotEmpty() && msg != null) {
			msg = String.format(msg, *obj)
		}
		instance.w(extra, tag, msg)
	}
	
	//---------------------------------------- 仅本文件使用 ----------------------------------------
	
	@get:SuppressLint("SimpleDateFormat")
	private val todayDate: String get() = run {
		val format = SimpleDateFormat("yyyyMMdd")
		val calendar = Calendar.getInstance()
		format.format(calendar.time)
	}
	
	@SuppressLint("SimpleDateFormat")
	fun deleteFiles(file: File, cacheDays: Int, namePrefix: String) {
		thread {
			try {
				// 文件夹不存在
				if (!file.exists()) {
					Log.d(TAG, "${file.name} 文件夹不存在")
					return@thread
				}
				// 文件夹里无文件
				val fileNames = file.list()
				if (fileNames.isNullOrEmpty()) {
					Log.d(TAG, "${file.name} 文件夹内无日志文件")
					return@thread
				}
				val calendar = Calendar.getInstance()
				// 减去 cacheDays 天，删除该日期及之前的日志文件
				calendar.add(Calendar.DATE, cacheDays * (-1))
				val format = SimpleDateFormat("yyyyMMdd")
				val deleteDate = format.format(calendar.time)
				val deleteDateInt = deleteDate.toInt()
				fileNames.forEach { fileName ->
					when {
						fileName.endsWith(".xlog") -> {
							// For prefix "123_log", a name "123_log_<yyyyMMdd>.xlog" reduces to
							// its eight date digits; a name that does not reduce to digits makes
							// toInt throw, and the catch then ends the loop, leaving the remaining
							// files unchecked.
							if (fileName
									.replace(".xlog", "")
									.replace(namePrefix, "")
									.replace("_", "").toInt() <= deleteDateInt
							) {
								Log.d(TAG, "$fileName 文件符合删除条件->  $deleteDateInt")
								File(file, fileName).delete()
							} else {
								Log.d(TAG, "$fileName 文件不符合删除条件->  $deleteDateInt")
							}
						}
						else -> {
							Log.d(TAG, "$fileName 文件不是日志文件")
						}
					}
				}
			} catch (e: Throwable) {
				Log.e(TAG, "删除 error: ${e.message}")
			}
		}
	}
	
	/**
	 * Also the default directory for upload.
	 */
	private const val DIRECTORY_NAME = "jtAppLog"
}
