/*
 * Models a catalogue tree in which each node has a code, title, child catalogues and content
 * entries.
 */
package com.zenvetix.android.update.bean

import java.io.Serializable

data class CatalogueInfoBean(
    var catalogueCode: String?,
    var catalogueTitle: String?,
    var childCatalogueInfos: List<CatalogueInfoBean>?,
    var contents: List<CatalogueContentBean>?
):Serializable
