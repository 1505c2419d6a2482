/*
 * Receives each non-empty batch of ranged beacons as a JSON array.
 */
package com.ixtania.android.sdk.localization

import org.json.JSONArray

interface CaBeaconCallback {
    fun onUpdateBeacons(beacons: JSONArray)
}
