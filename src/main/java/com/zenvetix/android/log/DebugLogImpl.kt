/*
 * A Mars xlog LogImp that sends each level method to the matching android.util.Log call with the
 * given tag, logging a null message as an empty string and ignoring the handle, file, function and
 * thread arguments. The instance methods do nothing, and openLogInstance hands back 0 as the
 * handle for later calls.
 */
package com.zenvetix.android.log

import android.util.Log
import com.tencent.mars.xlog.Log.LogImp

/**
 * 未初始化 或 非本进程 时使用：仅输出到控制台，不写文件
 */
class DebugLogImpl : LogImp {
	
	override fun logV(logInstancePtr: Long, tag: String?, filename: String?, funcname: String?, linuxTid: Int, pid: Int, tid: Long, maintid: Long, log: String?) {
		Log.v(tag, log ?: "")
	}
	
	override fun logD(logInstancePtr: Long, tag: String?, filename: String?, funcname: String?, linuxTid: Int, pid: Int, tid: Long, maintid: Long, log: String?) {
		Log.d(tag, log ?: "")
	}
	
	override fun logI(logInstancePtr: Long, tag: String?, filename: String?, funcname: String?, linuxTid: Int, pid: Int, tid: Long, maintid: Long, log: String?) {
		Log.i(tag, log ?: "")
	}
	
	override fun logW(logInstancePtr: Long, tag: String?, filename: String?, funcname: String?, linuxTid: Int, pid: Int, tid: Long, maintid: Long, log: String?) {
		Log.w(tag, log ?: "")
	}
	
	override fun logE(logInstancePtr: Long, tag: String?, filename: String?, funcname: String?, linuxTid: Int, pid: Int, tid: Long, maintid: Long, log: String?) {
		Log.e(tag, log ?: "")
	}
	
	/**
	 * Every open returns handle 0, and no instance is created.
	 */
	override fun openLogInstance(level: Int, mode: Int, cacheDir: String?, logDir: String?, nameprefix: String?, cacheDays: Int) = 0L
	
	override fun releaseXlogInstance(nameprefix: String?) {}
	
	override fun appenderFlush(logInstancePtr: Long, isSync: Boolean) {}
	
	override fun setConsoleLogOpen(logInstancePtr: Long, isOpen: Boolean) {}
}
