package com.zenvetix.android.update.bean

/**
 * DESC   : 开关接口
 */
data class InterveneConfigBean(
    val version: Int?,
    val list: List<InterveneSwitchBean>?
)
