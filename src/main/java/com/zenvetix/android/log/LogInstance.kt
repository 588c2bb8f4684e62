/*
 * Wraps one log handle from a LogImp: the constructor opens it with the given level, mode,
 * directories, name prefix and cache days, and every later call passes that handle back. Each
 * level method adds the caller's thread ids and the main thread id and puts extra on its own first
 * line. appenderClose flushes synchronously, then releases by name prefix.
 */
package com.zenvetix.android.log

import android.os.Looper
import android.os.Process
import android.util.Log
import com.tencent.mars.xlog.Log.LogImp

/**
 * 一个 log 输出实例：通过 [logImp]（xlog 或 控制台）按 namePrefix 打开，
 * xlog 时日志写入 logDir 下的 <namePrefix>_<yyyyMMdd>.xlog
 */
class LogInstance(
	private val logImp: LogImp,
	level: Int,
	mode: Int,
	cacheDir: String,
	logDir: String,
	private val namePrefix: String,
	cacheDays: Int
) {
	
	// 实例句柄
	private val logInstancePtr = logImp.openLogInstance(level, mode, cacheDir, logDir, namePrefix, cacheDays)
	
	fun setConsoleLogOpen(isOpen: Boolean) = logImp.setConsoleLogOpen(logInstancePtr, isOpen)
	
	/**
	 * Passes isSync false; appenderFlushSync passes true.
	 */
	fun appenderFlush() = logImp.appenderFlush(logInstancePtr, false)
	
	fun appenderFlushSync() = logImp.appenderFlush(logInstancePtr, true)
	
	/**
	 * flush 到硬盘 并关闭实例，之后的 log 不再记录
	 */
	fun appenderClose() {
		logImp.appenderFlush(logInstancePtr, true)
		logImp.releaseXlogInstance(namePrefix)
	}
	
	/**
	 * Filename and function name go out empty; the Linux tid, pid, Java thread id and main thread
	 * id are read on each call.
	 */
	fun v(extra: String, tag: String, msg: String?) =
		logImp.logV(logInstancePtr, tag, "", "", Process.myTid(), Process.myPid(), Thread.currentThread().id, mainTid(), text(extra, msg))
	
	fun d(extra: String, tag: String, msg: String?) =
		logImp.logD(logInstancePtr, tag, "", "", Process.myTid(), Process.myPid(), Thread.currentThread().id, mainTid(), text(extra, msg))
	
	fun i(extra: String, tag: String, msg: String?) =
		logImp.logI(logInstancePtr, tag, "", "", Process.myTid(), Process.myPid(), Thread.currentThread().id, mainTid(), text(extra, msg))
	
	fun w(extra: String, tag: String, msg: String?) =
		logImp.logW(logInstancePtr, tag, "", "", Process.myTid(), Process.myPid(), Thread.currentThread().id, mainTid(), text(extra, msg))
	
	fun e(extra: String, tag: String, msg: String?) =
		logImp.logE(logInstancePtr, tag, "", "", Process.myTid(), Process.myPid(), Thread.currentThread().id, mainTid(), text(extra, msg))
	
	/**
	 * The message, two spaces, then the stack trace; a null throwable gives an empty trace.
	 */
	fun printErrStackTrace(extra: String, tag: String, tr: Throwable?, msg: String?) =
		e(extra, tag, "${msg ?: ""}  ${Log.getStackTraceString(tr)}")
	
	// extra 放在第一行
	private fun text(extra: String, msg: String?) = if (extra.isEmpty()) msg ?: "" else "$extra\n${msg ?: ""}"
	
	private fun mainTid() = Looper.getMainLooper().thread.id
}
