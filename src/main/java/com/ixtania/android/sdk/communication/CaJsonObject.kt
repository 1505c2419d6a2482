/*
 * Builds a request JSON object by starting from the default device object and adding each
 * caller-supplied pair. The key is the first element's string form, and the value is the second
 * element passed through CaSonderzeichen.convertStringToUTF.
 */
package com.ixtania.android.sdk.communication

import androidx.core.util.Pair

import com.ixtania.android.sdk.util.CaLogging
import com.ixtania.android.sdk.util.CaSonderzeichen

import org.json.JSONObject

import timber.log.Timber

object CaJsonObject {
    private val TAG = "CaJsonObject"

    /**
     * @param params Schluessel/Wert-Paare, die Werte werden UTF8 kodiert
     */
    @JvmStatic
    fun getJsonObject(
        params: List<Pair<*, *>>?,
        includeUserdata: Boolean
    ): JSONObject {
        val jsonObject: JSONObject = CaDefaultJsonObject.getDefaultJsonObject()
        try {
            if (params != null) {
                Timber.tag(TAG).d("Add params")
                // A param key equal to a default key, such as locale, replaces the default value,
                // because put overwrites.
                for (param in params) {
                    // With a try around each param, one failing pair is logged and skipped while
                    // the rest are still added.
                    try {
                        // ACHTUNG: Sonderzeichen konvertieren
                        jsonObject.put(
                            param.first.toString(),
                            CaSonderzeichen.convertStringToUTF(param.second.toString())
                        )

                    } catch (e: Exception) {
                        Timber.tag(TAG).e("CUJsonObject: " + param.first)
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            CaLogging.logException(e)
        }
        return jsonObject
    }

}
