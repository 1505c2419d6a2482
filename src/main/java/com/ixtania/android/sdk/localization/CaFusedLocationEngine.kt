/*
 * Requests high-accuracy updates from the Google Play services fused location provider and
 * forwards them to a CaFusedLocationCallback. The request is built once in init, with a 5000 ms
 * interval, a 100 ms fastest interval and a 5000 ms max wait. setEnabled then requests or removes
 * updates on the main looper. The internal LocationCallback keeps the last forwarded location and
 * drops any entry whose latitude, longitude and bearing all match it. onPause and onResume remove
 * and re-request updates only while enabled, leaving isEnabled untouched.
 */
package com.ixtania.android.sdk.localization

import android.annotation.SuppressLint
import android.app.Application
import android.location.Location
import com.ixtania.android.sdk.interfaces.CaManagerInterface
import com.ixtania.android.sdk.util.CaLogging
import com.ixtania.android.sdk.util.TLL
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class CaFusedLocationEngine(private var application: Application, fusedLocationCallback: CaFusedLocationCallback): CaManagerInterface {

	/**
	 * The fastest interval lets locations obtained for other requesters reach this callback as
	 * often as every 100 ms.
	 */
	private val LOCATION_FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS: Long = 100
	private val LOCATION_UPDATE_INTERVAL_IN_MILLISECONDS: Long = 5000
	/**
	 * Equal to the interval, so updates are not held back to be delivered in batches.
	 */
	private val LOCATION_MAX_WAIT_TIME_IN_MILLISECONDS: Long = LOCATION_UPDATE_INTERVAL_IN_MILLISECONDS
	private var isEnabled = false

    private val TAG = "CaFusedLocationEngine"

	private var callback: CaFusedLocationCallback? = fusedLocationCallback
	private var fusedLocationClient: FusedLocationProviderClient
	private var locationRequest: LocationRequest = LocationRequest.create()

	/**
	 * Holds the last forwarded location; it is null until the first result, so the first location
	 * always passes the filter.
	 */
	private var fusedLocation: Location? = null

	init {
        CaLogging.log(TAG, TLL.DEBUG, "init")

		locationRequest.interval = LOCATION_UPDATE_INTERVAL_IN_MILLISECONDS
		locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
		locationRequest.fastestInterval = LOCATION_FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
		locationRequest.maxWaitTime = LOCATION_MAX_WAIT_TIME_IN_MILLISECONDS
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(application)
	}

	/**
	 * This is initialized after the init block runs, so init must not reference it.
	 */
	private val internalCallback: LocationCallback = object : LocationCallback() {
		override fun onLocationResult(locationResult: LocationResult) {
			for (location in locationResult.locations) {
				// skip locations that repeat the last position and bearing
				if ((fusedLocation == null || fusedLocation!!.latitude != location.latitude || fusedLocation!!.longitude != location.longitude || fusedLocation!!.bearing != location.bearing)) {
					fusedLocation = location
                    CaLogging.log(TAG, TLL.DEBUG, "onLocationResult: " + CaLocationUtil().getNiceDebugString(fusedLocation!!))
                    // A callback exception is logged and the loop continues with the next
                    // location.
                    try {
						callback?.onFusedLocationUpdate(fusedLocation!!)
					} catch (e: Exception) {
                        CaLogging.logException(e)
					}
				}
			}
		}
	}

	/**
	 * Requesting again with the same LocationCallback replaces the earlier request rather than
	 * adding a second one.
	 */
	fun setEnabled(enabled: Boolean) {
        CaLogging.log(TAG, TLL.DEBUG, "setEnabled: " + enabled)
		isEnabled = enabled
		if (enabled) {
			requestLocationUpdates()
		} else {
			removeLocationUpdates()
		}
	}

	/**
	 * The caller must already hold location permission; a SecurityException thrown here is caught
	 * and logged.
	 */
	@SuppressLint("MissingPermission")
	private fun requestLocationUpdates() {
        CaLogging.log(TAG, TLL.DEBUG, "requestLocationUpdates")
		try {
			// The main looper delivers results on the main thread, which is where fusedLocation is
			// read and written.
			fusedLocationClient.requestLocationUpdates(locationRequest, internalCallback, application.mainLooper)
		} catch (e: Exception) {
            CaLogging.logException(e)
		}
	}

	private fun removeLocationUpdates() {
        CaLogging.log(TAG, TLL.DEBUG, "removeLocationUpdates")
		try {
			fusedLocationClient.removeLocationUpdates(internalCallback)
		} catch (e: Exception) {
            CaLogging.logException(e)
		}
	}

	override fun onPause() {
        CaLogging.log(TAG, TLL.DEBUG, "onPause")
		if (isEnabled) {
			removeLocationUpdates()
		}
	}

	override fun onResume() {
        CaLogging.log(TAG, TLL.DEBUG, "onResume")
		if (isEnabled) {
			requestLocationUpdates()
		}
	}

    /**
     * Only logs; updates stay registered until setEnabled(false) or onPause removes them.
     */
    override fun onDestroy() {
        CaLogging.log(TAG, TLL.DEBUG, "onDestroy")
	}
}
