/*
 * Holds a consultative record for a product, with presentation URL, creator and updater names, and
 * times kept as strings.
 */
package com.zenvetix.android.update.bean

data class ConsultativeBean(
    var productCode: String?,
    var consultativeCode: String?,
    var consultativeName: String?,
    var presentationUrl: String?,
    var createByName: String?,
    var createTime: String?,
    var updateByName: String?,
    var updateTime: String?
)
