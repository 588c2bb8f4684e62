package com.zenvetix.android.update.enum_

/**
 * 灰度规则策略
 */
enum class GrayLevelStrategyEnum(var code: Int, var des: String) {
    /**
     * 全量更新
     */
    ALL(0, "全量更新"),

    /**
     * 百分比灰度
     */
    PERCENT(1, "百分比灰度"),

    /**
     * 版本灰度
     */
    VERSION(2, "版本灰度");
}
