/*
 * Mutable record of one consultative item with all fields nullable, serializable through Java
 * serialization.
 */
package com.zenvetix.android.update.bean

import java.io.Serializable

data class ConsultativeDetailBean(
    var consultativeCode: String?,
    var consultativeName: String?,
    var consultativeStatus: TerminalEnumBean?,
    var presentationUrl: String?
): Serializable
