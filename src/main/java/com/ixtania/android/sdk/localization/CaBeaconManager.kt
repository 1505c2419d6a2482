/*
 * Ranges Bluetooth beacons through the AltBeacon library and reports each scan's matches as JSON
 * to a CaBeaconCallback. Construction configures the app-wide BeaconManager with a parser layout
 * and scan periods, and registers one RangeNotifier. Ranging starts only when enabled is set to
 * true. The notifier turns each beacon with at least three identifiers into a CaBeacon with a
 * timestamped measurement, and calls onUpdateBeacons if any were found. onPause and onResume stop
 * and restart ranging while enabled stays true, and onDestroy stops ranging and unregisters the
 * notifier.
 */
package com.ixtania.android.sdk.localization

import android.app.Application
import android.os.RemoteException
import com.ixtania.android.sdk.classes.CaBeacon
import com.ixtania.android.sdk.interfaces.CaManagerInterface
import com.ixtania.android.sdk.util.CaConstants
import com.ixtania.android.sdk.util.CaLogging
import com.ixtania.android.sdk.util.TLL
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region
import org.json.JSONArray

class CaBeaconManager(var application: Application, var callback: CaBeaconCallback): CaManagerInterface  {

    companion object {
        private const val TAG = "CaBeaconManager"
    }

    /**
     * The setter runs on every assignment, even an unchanged one, so setting true twice calls
     * startRangingBeacons twice. The field is stored first, so onPause and onResume see the new
     * value.
     */
    var enabled: Boolean = false
        set(value) {
            CaLogging.log(TAG, TLL.DEBUG, "enabled: " + value)
            field = value
            if (value) {
                startRangingBeacons()
            } else {
                stopRangingBeacons()
            }
        }
    var shouldRangeBeacons: Boolean = false
        set(value) {
            CaLogging.log(TAG, TLL.DEBUG, "shouldRangeBeacons: " + value)
            field = value
        }

    /**
     * Null identifiers match any beacon. The same Region instance is passed to start and stop, so
     * stopping targets exactly the ranging that was started.
     */
    private val region = Region("all-beacons", null, null, null)
    private var beaconManager: BeaconManager? = null
    private val rangeNotifier: RangeNotifier

    init {
        CaLogging.log(TAG, TLL.DEBUG, "init")

        BeaconManager.setDebug(false)
        // The instance is shared across the application, so the parser, scan periods and notifier
        // set here apply to that shared manager.
        beaconManager = BeaconManager.getInstanceForApplication(application.applicationContext)
        beaconManager?.beaconParsers?.add(BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"))
        beaconManager?.setForegroundBetweenScanPeriod(CaConstants.FOREGROUND_SLEEP_BETWEEN_SCANS)
        beaconManager?.setForegroundScanPeriod(CaConstants.FOREGROUND_SCAN_PERIOD)
        beaconManager?.setEnableScheduledScanJobs(false)
        beaconManager?.setBackgroundBetweenScanPeriod(CaConstants.BACKGROUND_SLEEP_BETWEEN_SCANS)
        beaconManager?.setBackgroundScanPeriod(CaConstants.BACKGROUND_SCAN_PERIOD)
        // The notifier is kept in a field so onDestroy can remove this exact instance.
        rangeNotifier = RangeNotifier { beacons: MutableCollection<Beacon>, region: Region? ->
            try {
                CaLogging.log(TAG, TLL.VERBOSE, "addRangeNotifier - beacons: " + beacons.size)
                val beaconsArray = JSONArray()
                for (beacon in beacons) {
                    // only iBeacons carry the three identifiers (uuid, major, minor)
                    if (beacon.identifiers.size >= 3) {
                        val caBeacon = CaBeacon(beacon.id1.toString(), beacon.bluetoothAddress, beacon.id2.toInt(), beacon.id3.toInt())
                        // Each beacon's measurement takes its own currentTimeMillis reading at
                        // conversion time, not the time the scan ran.
                        caBeacon.setMeasurement(System.currentTimeMillis(), beacon.rssi, beacon.txPower, beacon.distance)
                        beaconsArray.put(caBeacon.getJSONObject())
                    }
                }
                // Empty batches are not forwarded, so the callback never sees a zero-length array.
                if (beaconsArray.length() > 0) {
                    callback.onUpdateBeacons(beaconsArray)
                } else {
                    CaLogging.log(TAG, TLL.VERBOSE, "addRangeNotifier - no iBeacons found")
                }
            } catch (e: Exception) {
                CaLogging.logException(e)
            }
        }
        beaconManager?.addRangeNotifier(rangeNotifier)
    }

    override fun onPause() {
        CaLogging.log(TAG, TLL.DEBUG, "onPause")
        // The enabled value is left unchanged, so onResume restarts ranging after the pause.
        if (enabled) {
            stopRangingBeacons()
        }
    }

    override fun onResume() {
        CaLogging.log(TAG, TLL.DEBUG, "onResume")
        if (enabled) {
            startRangingBeacons()
        }
    }

    /**
     * Stops ranging even when the manager is not enabled, and takes its notifier off the app-wide
     * beacon manager.
     */
    override fun onDestroy() {
        CaLogging.log(TAG, TLL.DEBUG, "onDestroy")
        stopRangingBeacons()
        beaconManager?.removeRangeNotifier(rangeNotifier)
    }

    private fun startRangingBeacons() {
        CaLogging.log(TAG, TLL.DEBUG, "startRangingBeacons")
        try {
            beaconManager?.startRangingBeacons(region)
        } catch (e: RemoteException) {
        }
    }

    private fun stopRangingBeacons() {
        CaLogging.log(TAG, TLL.DEBUG, "stopRangingBeacons")
        beaconManager?.stopRangingBeacons(region)
    }
}
