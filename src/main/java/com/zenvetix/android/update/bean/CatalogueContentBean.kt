/*
 * Holds a catalogue entry's name, link and type; declared Serializable.
 */
package com.zenvetix.android.update.bean

import java.io.Serializable

data class CatalogueContentBean(
    var contentName: String?,
    var linkAddress: String?,
    var contentType: TerminalEnumBean?
):Serializable
