/*
 * Models a beacon identified by UUID, major and minor, with an optional measurement that
 * setMeasurement fills in one call. getJSONObject turns it into a JSON object of string values,
 * and equality and hashing depend on the MAC address alone.
 */
package com.ixtania.android.sdk.classes

import java.util.Locale
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

class CaBeacon(
    uuid: String,
    mac: String,
    var major: Int,
    var minor: Int
) {
    /**
     * UUID.fromString throws IllegalArgumentException for text not in UUID form, so construction
     * fails on such input.
     */
    var uuid: UUID = UUID.fromString(uuid)
    var mac: String? = mac

    var timestamp: Long? = null
    var rssi: Int? = null
    var txPower: Int? = null
    var distance: Double? = null

    fun setMeasurement(
        timestamp: Long,
        rssi: Int,
        txPower: Int,
        distance: Double
    ) {
        this.timestamp = timestamp
        this.rssi = rssi
        this.txPower = txPower
        this.distance = distance
    }

    override fun toString(): String {
        return "uuid: $uuid, mac: $mac, major: $major, minor: $minor"
    }

    @Throws(JSONException::class)
    fun getJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("uuid", uuid.toString().uppercase(Locale.GERMAN))
        json.put("mac", mac.toString().uppercase(Locale.GERMAN))
        json.put("major", major.toString())
        json.put("minor", minor.toString())
        // Messwerte nur, wenn eine Messung gesetzt wurde
        rssi?.let {
            json.put("rssi", it.toString())
            json.put("txPower", txPower.toString())
            // The timestamp is read with !!, which relies on setMeasurement having set it together
            // with rssi. Distance is not written to the JSON.
            json.put("timestamp", timestamp!!.toString())
        }

        return json
    }

    override fun hashCode(): Int {
        // Two beacons with a null MAC are equal and both hash to 0, which keeps hashCode
        // consistent with equals.
        return mac?.hashCode() ?: 0
    }

    /**
     * Compares the receiver beacon with [otherObject].
     * @return `true` if the receiver beacons has the same mac adress than the [otherObject] else `false`
     */
    override fun equals(otherObject: Any?): Boolean {
        if (this === otherObject) {
            return true
        }

        if (otherObject !is CaBeacon) {
            return false
        }
        return this.mac == otherObject.mac
    }

    companion object {
        private const val TAG = "CaBeacon"
    }
}
