package com.zenvetix.android.update.bean

/**
 * DESC   : 历史版本列表数据
 */
data class HistoryVersionBean(
    var versionCode: String?,//版本号
    var applicationCode: String?,//应用Code
    var upgradeStatus: TerminalEnumBean?,//升级状态
    var updateStrategy: TerminalEnumBean?,//升级策略
    var grayLevelStrategy: TerminalEnumBean?,//灰度策略
    var grayLevelParticulars: String?,//灰度策略具体信息
    var buildShortcutUrl: String?,//蒲公英短链接
    var createByName: String?,//发布人
    var createTime: String?,//发布时间
    var updateByName: String?,//更新人
    var updateTime: String?,//更新时间
    var downloadLink: String?,//apk下载web地址
    var updateBrief: String?,//更新简述
    var updatePresentation: String?,//更新描述
    var logoUrl: String?,//App应用icon地址
    var buildNameApk: String?,//apk名称
)
