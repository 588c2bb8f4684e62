/*
 * Serializable data holder for one advertisement with all fields nullable, carrying its
 * AdvertisingFigure list and a display time for each carousel image.
 */
package com.zenvetix.android.update.bean

import java.io.Serializable

/**
 * Being a data class, its equals, hashCode and copy cover all nine constructor fields.
 */
data class AdsBean(
    var advertisingAmount: TerminalEnumBean?,//TerminalEnumBean
    var advertisingCode: String?,//广告编码
    var advertisingFigures: List<AdvertisingFigure>?,
    var advertisingTitle: String?,//广告主题
    var applicationCode: String?,//应用编码
    var createTime: String?,//创建时间
    var productCode: String?,//体系编码
    var showTime: Int?, //每张轮播图展示时间
    var updateTime: String?//更改时间
) : Serializable {
}
