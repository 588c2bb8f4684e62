/*
 * Holds one intervention switch entry and derives its enabled flag, gray strategy and gray status
 * from the codes of its TerminalEnumBean fields.
 */
package com.zenvetix.android.update.bean

data class InterveneSwitchBean(
    val applicationCode: String?,//所属应用code
    val interveneCode: String?,//干预标识
    val enableStatus: TerminalEnumBean?,//开关状态
    //1启用
    val interveneName: String?,//干预功能项名称
    val introduction: String?,//干预功能介绍
    val defaultValue: String?,//默认值
    val diyContent: String?,//干预内容
    val grayScaleStatus: TerminalEnumBean?,//是否灰度
    val grayScaleStrategy: TerminalEnumBean?,//灰度策略
    val grayScaleValue: String?,//灰度信息
    val grayScaleRange: String?//灰度使用范围
) {
    fun enable(): Boolean {
        // True only when the code is "1"; a null status or null code gives false.
        return enableStatus?.code == "1"
    }

    fun getGrayStrategy(): String? {
        // Null when grayScaleStrategy is null.
        return grayScaleStrategy?.code
    }

    fun grayStatus(): Boolean {
        // True only when the code is "0"; a null status gives false.
        return grayScaleStatus?.code == "0"
    }
}
