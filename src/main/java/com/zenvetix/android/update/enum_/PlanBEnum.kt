package com.zenvetix.android.update.enum_

/**
 * 下载失败预案
 */
enum class PlanBEnum {
    /**
     * 吐司提示
     */
    NONE,

    /**
     * 弹框提示跳转浏览器下载
     */
    DIALOG_HINT;
}
