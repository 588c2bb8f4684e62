/*
 * Settings a caller supplies for an update check: app and product codes, version, device number,
 * key and secret, download folder and optional extras.
 */
package com.zenvetix.android.update.bean

import com.zenvetix.android.update.enum_.PlanBEnum

/**
 * Six parameters have no default; apkFilePath sits among them, so leaving it out needs named
 * arguments.
 */
data class TerminalOptionsBean (

    var productCode: String,
    var appCode: String,
    var version: String,
    var apkFilePath : String = "jt_common_app",//下载apk的相对位置
    var deviceNumber: String,
    var appKey: String,
    var appSecret: String,

    //******************************************其他可选项的声明********************************************
    var fileProviderPath: String? = null,
    var downFailOpenBrowser: PlanBEnum = PlanBEnum.NONE,
    var customMarketPackage : String?= null,//自定义应用市场
)
