/*
 * Checks the controller's managers for beacons, fused location and speech under Robolectric. Each
 * test feeds events straight into the callbacks the libraries would call, then reads what the page
 * received as its last evaluated script. Beacon tests reach AltBeacon's application-wide manager,
 * whose ranging notifiers and ranged regions outlive a single activity. The location test reaches
 * the controller's private engine and its callback by reflection. The speech test drives
 * Robolectric's shadow of the TextToSpeech engine that the activity created.
 */
package com.ixtania.android.sdk

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.speech.tts.TextToSpeech
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.ixtania.android.med.app.AppStart
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.service.BeaconService
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ManagersTest {

    private fun beacon(identifiers: List<String>): Beacon {
        val builder = Beacon.Builder().setId1(identifiers[0]).setRssi(-60).setTxPower(-59).setBluetoothAddress("00:11:22:33:44:55")
        // id2 and id3 are set only when at least three identifiers are given, so a one-identifier
        // list makes a beacon without major and minor.
        if (identifiers.size > 2) builder.setId2(identifiers[1]).setId3(identifiers[2])
        return builder.build()
    }

    @Test
    fun iBeaconsInRangeReachPage() {
        val activity = AppStart.launchAuthorized()
        val beaconManager = BeaconManager.getInstanceForApplication(activity)
        val region = Region("all-beacons", null, null, null)
        // Calls every registered ranging notifier directly, as AltBeacon would after a scan, with
        // one beacon that has major 1 and minor 2.
        beaconManager.rangingNotifiers.forEach { it.didRangeBeaconsInRegion(listOf(beacon(listOf("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", "1", "2"))), region) }
        AppStart.idle()
        val script = AppStart.shadowWebView(activity).lastEvaluatedJavascript
        assertTrue(script, script.startsWith("caOnUpdateBeacons("))
        val beacon = JSONArray(script.removePrefix("caOnUpdateBeacons(").removeSuffix(")")).getJSONObject(0)
        // The uuid reaches the page upper-cased.
        assertEquals("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6", beacon.getString("uuid"))
        assertEquals("00:11:22:33:44:55", beacon.getString("mac"))
        assertEquals("1", beacon.getString("major"))
        // Numbers such as major and rssi reach the page as strings.
        assertEquals("-60", beacon.getString("rssi"))

        // A beacon without major and minor is no iBeacon: nothing new reaches the page.
        AppStart.finishPage(activity)
        beaconManager.rangingNotifiers.forEach { it.didRangeBeaconsInRegion(listOf(beacon(listOf("0x0102030405060708090a"))), region) }
        AppStart.idle()
        // finishPage leaves caSetPushToken(null) as the last script, so still seeing it proves
        // that the ranging call sent nothing.
        assertEquals("caSetPushToken(null)", AppStart.shadowWebView(activity).lastEvaluatedJavascript)
    }

    @Test
    fun pauseStopsRangingAndResumeStartsIt() {
        // The Bluetooth radio's part: BLE is there and AltBeacon's scanning service answers its bind.
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val service = Robolectric.setupService(BeaconService::class.java)
        // Registers the service's binder, so a bind to BeaconService is answered with it.
        shadowOf(application).setComponentNameAndServiceForBindService(ComponentName(application, BeaconService::class.java), service.onBind(Intent()))
        val beaconManager = BeaconManager.getInstanceForApplication(application)
        // The notifiers present before launch, kept to compare with the set after the activity is
        // destroyed.
        val notifiers = beaconManager.rangingNotifiers.toSet()
        val started = AppStart.launch()
        // Before authorization and the permission grant, no region is ranged.
        assertTrue(beaconManager.rangedRegions.isEmpty())
        shadowOf(started.get().application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN)
        AppStart.controller(started.get()).onAuthorized()
        AppStart.idle()
        // With location and scan permission granted and the controller authorized, exactly one
        // region, all-beacons, is ranged.
        assertEquals(listOf("all-beacons"), beaconManager.rangedRegions.map { it.uniqueId })

        started.pause()
        assertTrue(beaconManager.rangedRegions.isEmpty())
        started.resume()
        AppStart.idle()
        assertEquals(listOf("all-beacons"), beaconManager.rangedRegions.map { it.uniqueId })
        // Destroying the activity leaves no region ranged.
        started.pause().stop().destroy()
        assertTrue(beaconManager.rangedRegions.isEmpty())
        // The app-wide beacon manager keeps no notifier of the destroyed activity.
        assertEquals(notifiers, beaconManager.rangingNotifiers.toSet())
    }

    @Test
    fun fusedLocationsReachPageWithoutRepeats() {
        val activity = AppStart.launchAuthorized()
        val engine = CaController::class.java.getDeclaredField("fusedLocationEngine").apply { isAccessible = true }.get(AppStart.controller(activity))
        // Reflection into the controller's private fusedLocationEngine and its internalCallback
        // field; renaming either field breaks this test.
        val callback = engine.javaClass.getDeclaredField("internalCallback").apply { isAccessible = true }.get(engine) as LocationCallback
        fun location(time: Long) = Location("fused").apply {
            latitude = 47.3769; longitude = 8.5417; accuracy = 5f; bearing = 90f; this.time = time
        }
        callback.onLocationResult(LocationResult.create(listOf(location(1000))))
        AppStart.idle()
        // Whole-number accuracy and bearing are written without decimals.
        assertEquals("caOnLocationUpdate({\"latitude\":47.3769,\"longitude\":8.5417,\"accuracy\":5,\"bearing\":90,\"time\":1000})",
            AppStart.shadowWebView(activity).lastEvaluatedJavascript)

        callback.onLocationResult(LocationResult.create(listOf(location(2000))))
        AppStart.idle()
        // A second fix at the same position but a later time does not reach the page: the last
        // script still carries time 1000.
        assertTrue(AppStart.shadowWebView(activity).lastEvaluatedJavascript.endsWith("\"time\":1000})"))
    }

    @Test
    fun voiceInstructionsAreSpokenOnceAndPageToldWhenDone() {
        // The engine speaks the device's language for its country.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
        val activity = AppStart.launchAuthorized()
        val textToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Initialization is completed by hand; the engine's language must then be the device
        // locale.
        shadowOf(textToSpeech).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(Locale.getDefault(), shadowOf(textToSpeech).currentLanguage)
        val controller = AppStart.controller(activity)

        controller.speak("In 100 Metern links abbiegen")
        AppStart.idle()
        assertEquals("In 100 Metern links abbiegen", shadowOf(textToSpeech).lastSpokenText)
        // The page is told once the utterance is done.
        assertEquals("caOnVoiceDone()", AppStart.shadowWebView(activity).lastEvaluatedJavascript)

        controller.speak("In 100 Metern links abbiegen")
        controller.speak(null)
        AppStart.idle()
        // Repeating the same text, and passing null, are both ignored: only the first utterance
        // has been spoken.
        assertEquals(1, shadowOf(textToSpeech).spokenTextList.size)

        controller.speak("Ziel erreicht")
        AppStart.idle()
        // Different text is spoken and appended after the first.
        assertEquals(listOf("In 100 Metern links abbiegen", "Ziel erreicht"), shadowOf(textToSpeech).spokenTextList)
    }
}
