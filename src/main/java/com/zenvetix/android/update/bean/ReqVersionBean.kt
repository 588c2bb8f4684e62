/*
 * Holds seven nullable strings, all defaulting to null, so an instance can start empty and be
 * filled field by field.
 */
package com.zenvetix.android.update.bean

data class ReqVersionBean(
    var versionCode: String? = null, // 版本号
    var grayCoded: String? = null, // 是否是灰度包标识
    var mobileNumber: String? = null, // 手机号
    var networkType: String? = null, // 网络类型
    var ipAddress: String? = null, // ip地址
    var latitudeAndLongitude: String? = null, // 经纬度
    var appCode: String? = null, // 应用编码
)
