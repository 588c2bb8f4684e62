package com.zenvetix.android.update.enum_

/**
 * 灰度范围策略
 */
enum class GrayScopeStrategyEnum(var code: Int, var des: String) {
    /**
     * 全量升级
     */
    ALL(0, "全量升级"),

    /**
     * 区域灰度
     */
    AREA_GRAY(1, "区域灰度"),

    /**
     * 网点灰度
     */
    WEBSITE_GRAY(2, "网点灰度"),

    /**
     * 用户灰度
     */
    USER_GRAY(3, "用户灰度");
}
