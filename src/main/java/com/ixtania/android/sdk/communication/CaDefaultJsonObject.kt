/*
 * Builds the base JSON payload that describes the device: OS name and release, SDK version name
 * and code, model, device, brand, product, API level and default locale.
 */
package com.ixtania.android.sdk.communication

import android.os.Build

import com.ixtania.android.sdk.util.CaDeviceInformation
import com.ixtania.android.sdk.util.CaLogging

import java.util.Locale

import org.json.JSONObject

/**
 * Liefert ein default JSONObject mit Geraete- und SDK-Informationen.
 */
object CaDefaultJsonObject {
    private const val TAG = "CaDefaultJsonObject"

    /**
     * @return JSONObject mit Betriebssystem, SDK-Version, Geraetedaten und Locale
     */
    fun getDefaultJsonObject(): JSONObject {

        val result = JSONObject()
        try {
            result.put("betriebssystem", "Android")
            result.put("isApp", true)
            result.put("betriebssystemVersion", Build.VERSION.RELEASE)
            result.put("sdkVersionName", CaDeviceInformation.getVersionName())
            result.put("sdkVersionCode", CaDeviceInformation.getVersionCode())
            result.put("smartphoneModel", Build.MODEL)
            result.put("smartphoneDevice", Build.DEVICE)
            result.put("smartphoneBrand", Build.BRAND)
            result.put("smartphoneProdukt", Build.PRODUCT)
            result.put("smartphoneSDK", Build.VERSION.SDK_INT)
            // The Locale object itself is stored, and JSON output shows its string form, such as
            // de_DE.
            result.put("locale", Locale.getDefault())
        } catch (e: Exception) {
            CaLogging.logException(e)
        }

        return result
    }
}
