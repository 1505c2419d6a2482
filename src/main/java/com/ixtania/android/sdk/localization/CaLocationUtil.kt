package com.ixtania.android.sdk.localization

import android.location.Location

/**
 * Helpers for locations.
 */
class CaLocationUtil {

    /**
     * @return latitude, longitude, accuracy, bearing and time of [location] in one line
     */
    fun getNiceDebugString(location: Location): String {
        return "latitude: ${location.latitude}, longitude: ${location.longitude}, accuracy: ${location.accuracy}, bearing: ${location.bearing}, time: ${location.time}"
    }
}
