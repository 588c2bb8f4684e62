/*
 * Nullable code, id and name; Serializable so SplashPageBean's isSkip field can be serialized.
 */
package com.zenvetix.android.update.bean

import java.io.Serializable

data class TerminalEnumBean (
    var code: String?,//编码
    var id: String?,//id
    var name: String?,//名称
) : Serializable
