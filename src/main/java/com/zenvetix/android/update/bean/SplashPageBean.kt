package com.zenvetix.android.update.bean

import java.io.Serializable

/**
 * Every argument must be passed, though null is accepted. Serializable works only because
 * TerminalEnumBean, the isSkip type, is also Serializable.
 */
data class SplashPageBean(
    var applicationCode: String?,// 应用标识
    var applicationName: String?,// 应用名称
    var createById: String?,// 创建人id
    var createByName: String?,// 创建人姓名
    var createTime: String?,// 创建时间
    var id: String?,// id
    var isSkip: TerminalEnumBean?,// 是否可以跳过
    var jumpPath: String?,// 跳转路径
    var showTime: String?,// 显示时间
    var updateById: String?,// 更新人id
    var updateByName: String?,// 更新人姓名
    var updateTime: String?,// 更新时间
    var url: String?,// 资源地址
) : Serializable
