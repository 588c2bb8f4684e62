package com.zenvetix.android.update.bean

/**
 * 终端应用客户端版本信息请求参数
 */
data class UpdateOptionReq (

    var upgradeStatus: String? = null,// 上一次升级记录状态
    var updateStrategy: String? = null, // 更新策略
    var grayLevelStrategy: String? = null,// 升级灰度级别
    var grayScopeStrategy: String? = null, // 灰度范围控制

)
