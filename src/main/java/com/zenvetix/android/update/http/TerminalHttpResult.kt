/*
 * Adapts the console's response body to IBaseJtHttpResult: only code 1 counts as success, and
 * tokenInvalid always returns false.
 */
package com.zenvetix.android.update.http

import com.zenvetix.android.http.IBaseJtHttpResult

class TerminalHttpResult<T> : IBaseJtHttpResult<T> {
    var code = 0
    var msg = ""
    var data: T? = null
    override fun code(): Int {
        return code
    }

    override fun msg(): String {
        return msg
    }


    override fun isSuccess(): Boolean {
        return code() == 1
    }

    override fun data(): T? {
        return data
    }

    override fun tokenInvalid(): Boolean {
        return false
    }


}
