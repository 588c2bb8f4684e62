package com.zenvetix.android.sandbox.bridge

/**
 * 原生处理 js 调用后的回调：complete 把结果交给页面
 */
interface CompletionHandler<T> {
    fun complete(retValue: T?)

    fun complete()

    fun setProgressData(value: T?)
}
