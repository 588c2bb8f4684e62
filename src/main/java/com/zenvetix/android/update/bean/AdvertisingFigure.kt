/*
 * Serializable data holder for one image of an advertisement, with its jump path and optional rich
 * text; all fields are nullable.
 */
package com.zenvetix.android.update.bean

import java.io.Serializable

data class AdvertisingFigure(
    var isSkip: TerminalEnumBean?,// ：类型：TerminalEnumBean
    var jumpPath: String?,// 跳转路径
    var url: String?,// url
    var richText: String?,//富文本
    var richTextUrl: String?//富文本地址
) : Serializable {

}
