/*
 * Serializable document entry like DocumentDetailBean but without catalogue entries; every field
 * is nullable.
 */
package com.zenvetix.android.update.bean

import java.io.Serializable

data class DocumentListBean(
    var documentCode: String?,
    var documentName: String?,
    var linkAddress: String?,
    var accessStencil: TerminalEnumBean?
) : Serializable
