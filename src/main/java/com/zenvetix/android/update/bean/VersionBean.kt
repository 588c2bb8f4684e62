/*
 * Details of an available version, with every field nullable; versionCode and package size are
 * strings, and Serializable allows Java serialization of the whole object.
 */
package com.zenvetix.android.update.bean

import java.io.Serializable

data class VersionBean (

    var downloadLink: String?,
    var updatePresentation: String?,
    var updateStrategy: TerminalEnumBean?,
    var versionCode: String?,
    var upgradePackageSize: String?
):Serializable
