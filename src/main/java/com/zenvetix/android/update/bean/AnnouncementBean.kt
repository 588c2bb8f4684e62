package com.zenvetix.android.update.bean

import java.io.Serializable

/**
 * isPlaceTop and placeTopSortNum default to false and 0, but later parameters have no defaults, so
 * skipping them needs named arguments.
 */
data class AnnouncementBean(
    var announcementCode: String?,//公告code
    var announcementContent: String?,//公告内容
    var announcementLabel: String?,//标签
    var announcementTitle: String?,//公告标题
    var announcementUrl: String?,//公告地址
    var createById: String?,//创建人ID
    var createByName: String?,//创建人名称
    var createTime: String?,//创建时间
    var isPlaceTop: Boolean = false,//是否置顶
    var placeTopSortNum: Int = 0,//公告置顶排序
    var id: Long?,
    var productCode: String?,//体系代码
    var updateById: String?,//update人ID
    var updateByName: String?,//更改人名称
    var updateTime: String?//update时间

) : Serializable {
}
