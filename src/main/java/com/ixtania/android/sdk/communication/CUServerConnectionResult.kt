package com.ixtania.android.sdk.communication

import com.ixtania.android.sdk.util.CaLogging
import com.ixtania.android.sdk.util.TLL

class CUServerConnectionResult(url: String, statusCode: Int, result: String?) {
    private val TAG: String = "CUServerConnectionResult"
    val url: String = url
    val statusCode: Int = statusCode
    val result: String? = result

    /**
     * Every result is logged, including the full response body.
     */
    init {
        CaLogging.log(TAG, TLL.DEBUG, url + ", statusCode " + statusCode + ", result: " + result)
    }

}
