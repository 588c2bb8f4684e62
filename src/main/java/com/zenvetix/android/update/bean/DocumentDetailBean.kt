/*
 * Serializable detail record for one document: its link, access stencil and nested catalogue
 * entries, all nullable.
 */
package com.zenvetix.android.update.bean

import java.io.Serializable

data class DocumentDetailBean(
    var documentCode: String?,
    var documentName: String?,
    var linkAddress: String?,
    var accessStencil: TerminalEnumBean?,
    var catalogueInfos: List<CatalogueInfoBean>?
): Serializable
