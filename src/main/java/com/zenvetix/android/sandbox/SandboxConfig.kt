/*
 * Immutable settings consumed by JtWebSandboxClient: debug flag, environment mode, terminal
 * options, online override, and native API hooks.
 */
package com.zenvetix.android.sandbox

import com.zenvetix.android.sandbox.channel.IChannelApi
import com.zenvetix.android.sandbox.channel.IChannelApiInterceptor
import com.zenvetix.android.update.bean.TerminalOptionsBean

data class SandboxConfig(
    val isDebug: Boolean = false,
    val envMode: Int = 2,
    val terminalOptions: TerminalOptionsBean? = null,
    // false 默认 离线模式
    val isOnline: Boolean? = false,
    // 统一处理native api接口拦截器
    val nativeApiInterceptor: IChannelApiInterceptor? = null,
    // 配置native api列表
    val nativeApis: Map<String, IChannelApi>? = null
)
