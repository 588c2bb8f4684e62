/*
 * Record of a read of one consultative item, with its read time and operation type; every field is
 * a non-null string.
 */
package com.zenvetix.android.update.bean

data class ConsultativeRecordReq(
    var consultativeName: String,
    var consultativeReadTime: String,
    var consultativeCode: String,
    var operationType: String
)
