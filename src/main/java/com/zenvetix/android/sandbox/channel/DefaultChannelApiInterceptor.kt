/*
 * Splits interception by channel name: channels in mustImplChannels go to the abstract
 * mustImplProcess, all others to mayImplProcess, which returns false unless overridden and so lets
 * the call pass through.
 */
package com.zenvetix.android.sandbox.channel

import android.content.Context
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import org.json.JSONObject

abstract class DefaultChannelApiInterceptor : IChannelApiInterceptor {

    /**
     * 本类实现的Channel
     */
    open val implChannels: List<String> =
        listOf(
            "UserTokenChannel",
            "UserInfoChannel",
            "OpenNativePageChannel"
        )

    /**
     * 本类需要实现的Channel
     */
    open val mustImplChannels: List<String>
        get() = implChannels

    /**
     *  拦截器,需要实现
     */
    abstract fun mustImplProcess(
        context: Context,
        channel: String?,
        jsonObject: JSONObject?,
        data: String?,
        handler: CompletionHandler<BaseResp>?,
    ): Boolean

    open fun mayImplProcess(
        context: Context,
        channel: String?,
        jsonObject: JSONObject?,
        data: String?,
        handler: CompletionHandler<BaseResp>?,
    ): Boolean = false

    /**
     * Example with the defaults: "UserInfoChannel" goes to mustImplProcess, while "BackChannel"
     * goes to mayImplProcess; a null channel is never in the list, so it goes to mayImplProcess.
     */
    override fun process(
        context: Context,
        channel: String?,
        jsonObject: JSONObject?,
        data: String?,
        handler: CompletionHandler<BaseResp>?,
    ) = if (channel in mustImplChannels) {
        mustImplProcess(context, channel, jsonObject, data, handler)
    } else mayImplProcess(context, channel, jsonObject, data, handler)

}
