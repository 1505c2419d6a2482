/*
 * Holds the URL, HTTP status code and optional response body of one request, and logs all three
 * when created.
 */
package com.ixtania.android.sdk.communication

import com.ixtania.android.sdk.util.CaLogging
import com.ixtania.android.sdk.util.TLL

class CUServerConnectionResult(val url: String, val statusCode: Int, val result: String?) {
    private val TAG: String = "CUServerConnectionResult"

    init {
        CaLogging.log(TAG, TLL.DEBUG, url + ", statusCode " + statusCode + ", result: " + result)
    }

}
