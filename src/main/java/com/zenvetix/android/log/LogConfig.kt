package com.zenvetix.android.log

/**
 * log 初始化配置类
 *
 */
data class LogConfig(
	/**
	 * 日志文件名前缀
	 */
	val namePrefix: String = JTLog.getProcessNameHashCode(),
	
	/**
	 * 配置log文件过期时间: 删除 x天前的，即 留存 x天，默认 7 天
	 */
	val cacheDays: Int = 7,
	
	/**
	 * 配置打印日志等级，默认 0
	 */
	val level: Int = 0,
	
	/**
	 * 配置是否开启 console log 开关，默认false
	 */
	val consoleLogOpen: Boolean = false
)
