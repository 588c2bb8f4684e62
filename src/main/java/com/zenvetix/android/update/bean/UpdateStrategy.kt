/*
 * One selectable update strategy option, with a code, an id and the name shown for it.
 */
package com.zenvetix.android.update.bean

data class UpdateStrategy (
    val code : String,//选项编号
    val id : String,
    val name : String,//显示名称

)
