/*
 * Drives an app's WebView from the native side: it turns on JavaScript and DOM storage, installs a
 * page client, registers itself as the page's "CaController" bridge, then asks the licence server
 * on a background thread and loads the web app only after acceptance. Native results go back to
 * the page as JavaScript calls through evaluate, which always runs them on the UI thread. A push
 * token, push payload or app-link URL that arrives too early is held in a field until the page has
 * loaded or the licence was accepted. Location, beacon, calendar and camera features wait on
 * runtime permissions. The host must forward the answers to onRequestPermissionsResult, which
 * resumes the step waiting for each request code.
 */
package com.ixtania.android.sdk

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.ixtania.android.sdk.communication.CUServerConnection
import com.ixtania.android.sdk.communication.CaJsonObject
import com.ixtania.android.sdk.interfaces.CaManagerInterface
import com.ixtania.android.sdk.interfaces.CaVoiceInstructionInterface
import com.ixtania.android.sdk.localization.CaBeaconCallback
import com.ixtania.android.sdk.localization.CaBeaconManager
import com.ixtania.android.sdk.localization.CaFusedLocationCallback
import com.ixtania.android.sdk.localization.CaFusedLocationEngine
import com.ixtania.android.sdk.modules.ml_kit.CaCameraFragment
import com.ixtania.android.sdk.modules.ml_kit.CaCameraType
import com.ixtania.android.sdk.modules.ml_kit.CaMlKitCallbacks
import com.ixtania.android.sdk.util.CaCalendarUtil
import com.ixtania.android.sdk.util.CaConstants
import com.ixtania.android.sdk.util.CaDeviceInformation
import com.ixtania.android.sdk.util.CaLogging
import com.ixtania.android.sdk.util.CaPreferenceManager
import com.ixtania.android.sdk.util.CaVoiceInstructionHandler
import com.ixtania.android.sdk.util.CaZeit
import com.ixtania.android.sdk.util.TLL
import com.google.mlkit.vision.text.Text
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Joins the host activity, the SDK's managers and the web app in [webView]. The web app is loaded
 * only after the licence server has accepted [apiKey] and [appId].
 */
class CaController(
    private val webView: WebView,
    private val activity: AppCompatActivity,
    private val caInterface: CaInterface,
    private val apiKey: String,
    private val appId: String,
    private val useBeacons: Boolean,
    private val useLocation: Boolean,
    private val url: String?,
    private val subdomain: String?
) : CaBeaconCallback, CaFusedLocationCallback, CaMlKitCallbacks, CaVoiceInstructionInterface {

    companion object {
        const val TAG = "CaController"
    }

    /**
     * The beacon and location managers both take this controller as their callback; managers lists
     * the two so the lifecycle methods reach both.
     */
    private val beaconManager: CaBeaconManager
    private val fusedLocationEngine: CaFusedLocationEngine
    private val managers: List<CaManagerInterface>
    private val voiceInstructionHandler: CaVoiceInstructionHandler
    private val calendarUtil: CaCalendarUtil
    private val preferenceManager: CaPreferenceManager

    /**
     * Set once onAuthorized has run; from then on setAppLinkUrl loads a URL at once instead of
     * holding it.
     */
    private var authorized = false
    /**
     * Only ever set to true, by onPageFinished for any finished page; until then the token and
     * push data wait in fields.
     */
    private var pageLoaded = false
    /**
     * Kept apart from pushToken because a null token still counts and is sent to the page as the
     * JavaScript null.
     */
    private var hasPushToken = false
    private var pushToken: String? = null
    /**
     * Holds one push payload until the page finishes; a later call before that replaces it.
     */
    private var pushNotificationData: String? = null
    /**
     * An app link that came before the licence check; onAuthorized loads it in place of the start
     * address.
     */
    private var appLinkUrl: String? = null
    /**
     * The scanner type that waits for the answer to the camera permission request.
     */
    private var scannerType: String? = null
    /**
     * The open scanner; onQrCodeDetected clears it, so only the scanner's first code is used.
     */
    private var scannerFragment: Fragment? = null
    /**
     * The calendar action that waits for the answer to the permission request; it is cleared
     * before it runs.
     */
    private var calendarAction: (() -> Unit)? = null

    init {
        CaLogging.log(TAG, TLL.DEBUG, "init")
        CaLogging.setContext(activity.applicationContext)
        CaDeviceInformation(activity.applicationContext)

        // DOM storage gives the page localStorage and sessionStorage.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.setAccessibilityDelegate(CaControllerAccessibilityDelegate())
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                CaLogging.log(TAG, TLL.DEBUG, "onPageFinished: $url")
                super.onPageFinished(view, url)
                pageLoaded = true
                caInterface.onFinishedLoading()
                // A token set before the page finished is sent now, and again after every later
                // page load.
                if (hasPushToken) {
                    sendPushToken()
                }
                // Cleared before sending, so a later page load does not deliver the same payload a
                // second time.
                pushNotificationData?.let {
                    pushNotificationData = null
                    sendPushNotificationData(it)
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                CaLogging.log(TAG, TLL.WARNING, "onReceivedError: ${request.url}, ${error.description}")
                super.onReceivedError(view, request, error)
                // Failures of images, scripts and other sub-resources are only logged; the host
                // hears only of a failed page.
                if (request.isForMainFrame) {
                    caInterface.onLoadingError()
                }
            }
        }
        // Registered before any page loads, so the page finds the bridge as window.CaController;
        // only methods annotated with @JavascriptInterface are reachable from it.
        webView.addJavascriptInterface(this, "CaController")

        val application = activity.application
        // Every field must be set before checkAuthorization, because its answer enables these
        // managers.
        beaconManager = CaBeaconManager(application, this)
        fusedLocationEngine = CaFusedLocationEngine(application, this)
        managers = listOf(beaconManager, fusedLocationEngine)
        voiceInstructionHandler = CaVoiceInstructionHandler(activity, Locale.getDefault(), this)
        calendarUtil = CaCalendarUtil(activity)
        preferenceManager = CaPreferenceManager(activity, PreferenceManager.getDefaultSharedPreferences(activity), apiKey, appId, "")

        checkAuthorization()
    }

    /**
     * Asks the licence server on a background thread; only its acceptance leads to [onAuthorized].
     */
    private fun checkAuthorization() {
        // The network call runs off the UI thread; the thread's name lets callers find and join
        // it.
        Thread({
            val result = CUServerConnection.connect(
                "https://" + BuildConfig.CU_SUBDOMAIN + ".sdk-vendor.example/" + BuildConfig.CU_SDK_VERIFY,
                CaJsonObject.getJsonObject(listOf(Pair("apiKey", apiKey), Pair("appId", appId)), false),
                true
            )
            // Accepted only for HTTP 200 with a JSON body whose status flag is true. A null body
            // becomes an empty string, whose parse throws, so it and every other failure count as
            // a refusal.
            val accepted = try {
                result.statusCode == 200 && JSONObject(result.result ?: "").optBoolean(CaConstants.STATUS)
            } catch (e: Exception) {
                false
            }
            CaLogging.log(TAG, TLL.DEBUG, "checkAuthorization: $accepted")
            // Back on the UI thread, because onAuthorized touches the WebView and the host.
            activity.runOnUiThread {
                if (accepted) onAuthorized() else caInterface.onAuthorizationFailed()
            }
        }, "CaController-authorization").start()
    }

    /**
     * The step that follows the licence server's acceptance.
     */
    internal fun onAuthorized() {
        CaLogging.log(TAG, TLL.DEBUG, "onAuthorized")
        authorized = true
        // Stores the time of the acceptance in the SDK's preferences.
        val zeit = CaZeit()
        preferenceManager.edit().putString(CaConstants.LAST_SDK_AUTHORISATION, zeit.getStringFromCalendar(zeit.getCalendar())).apply()

        // Takes, in this order, a held app link, the given url, or the address built from the
        // subdomain.
        webView.loadUrl(appLinkUrl ?: url ?: "https://$subdomain.sdk-vendor.example/")
        appLinkUrl = null

        // One permission request at a time: the beacons follow the answer for the location.
        if (!useLocation || enableLocation()) {
            // Without location the beacons start at once. While location permission is being
            // asked, onRequestPermissionsResult starts them after the answer.
            if (useBeacons) enableBeacons()
        }
    }

    private fun isGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * @return false when the permission is being asked for
     */
    private fun enableLocation(): Boolean {
        // When the permission is already granted, no dialog is shown and location starts at once.
        if (isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            fusedLocationEngine.setEnabled(true)
            return true
        }
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), CaConstants.PERMISSION_ACCESS_FINE_LOCATION)
        return false
    }

    private fun enableBeacons() {
        // Below Android 12 (API 31) Bluetooth scanning needs no runtime permission, so the beacons
        // start without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isGranted(Manifest.permission.BLUETOOTH_SCAN)) {
            beaconManager.enabled = true
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.BLUETOOTH_SCAN), CaConstants.PERMISSION_BLUETOOTH_SCAN)
        }
    }

    private fun evaluate(script: String) {
        // Bridge methods run on a WebView background thread, and managers may call from other
        // threads, but evaluateJavascript must run on the UI thread. The script's result is
        // ignored.
        activity.runOnUiThread {
            CaLogging.log(TAG, TLL.VERBOSE, "evaluate: $script")
            webView.evaluateJavascript(script, null)
        }
    }

    private fun quote(text: String?): String {
        // Turns text into a quoted and escaped JavaScript string literal, or into null. For
        // example, token-1 becomes "token-1", giving caSetPushToken("token-1").
        return if (text == null) "null" else JSONObject.quote(text)
    }

    private fun sendPushToken() {
        evaluate("caSetPushToken(" + quote(pushToken) + ")")
    }

    private fun sendPushNotificationData(json: String) {
        evaluate("caOnPushNotification(" + quote(json) + ")")
    }

    fun setFirebasePushToken(token: String?) {
        CaLogging.log(TAG, TLL.DEBUG, "setFirebasePushToken: $token")
        pushToken = token
        hasPushToken = true
        // Before the page has loaded, the token waits for onPageFinished.
        if (pageLoaded) sendPushToken()
    }

    fun setPushNotificationData(json: String) {
        CaLogging.log(TAG, TLL.DEBUG, "setPushNotificationData: $json")
        if (pageLoaded) sendPushNotificationData(json) else pushNotificationData = json
    }

    fun setAppLinkUrl(url: String) {
        CaLogging.log(TAG, TLL.DEBUG, "setAppLinkUrl: $url")
        // Before the licence check the URL is held for onAuthorized; after it, the URL is loaded
        // at once.
        if (authorized) webView.loadUrl(url) else appLinkUrl = url
    }

    fun onBackPressed() {
        CaLogging.log(TAG, TLL.DEBUG, "onBackPressed")
        // Back walks the page history first; the host decides what happens at its start.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            caInterface.onHandleBackPressed()
        }
    }

    fun onResume() {
        managers.forEach { it.onResume() }
    }

    fun onPause() {
        managers.forEach { it.onPause() }
    }

    fun onDestroy() {
        fusedLocationEngine.setEnabled(false)
        managers.forEach { it.onDestroy() }
        voiceInstructionHandler.shutdown()
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result, as for a cancelled request, counts as denied. With several permissions,
        // such as read and write calendar, all of them must be granted.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        CaLogging.log(TAG, TLL.DEBUG, "onRequestPermissionsResult: $requestCode, $granted")
        when (requestCode) {
            CaConstants.PERMISSION_ACCESS_FINE_LOCATION -> {
                if (granted) fusedLocationEngine.setEnabled(true)
                // Beacons are tried whatever the location answer was, so their own request only
                // follows after this one.
                if (useBeacons) enableBeacons()
            }
            CaConstants.PERMISSION_BLUETOOTH_SCAN -> if (granted) beaconManager.enabled = true
            CaConstants.PERMISSION_READ_WRITE_CALENDAR -> {
                // Taken and cleared first, so the action runs at most once and a denial drops it.
                val action = calendarAction
                calendarAction = null
                if (granted) action?.invoke()
            }
            CaConstants.PERMISSION_CAMERA -> {
                val type = scannerType
                scannerType = null
                // openScanner checks the permission again, so the scanner opens only when the
                // grant is in place.
                if (granted && type != null) openScanner(type)
            }
        }
    }

    private fun openScanner(type: String) {
        // Without the camera the type waits in scannerType, and the answer to the request calls
        // this method again.
        if (!isGranted(Manifest.permission.CAMERA)) {
            scannerType = type
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), CaConstants.PERMISSION_CAMERA)
            return
        }
        // The title depends on the type: one for QR codes, the other for text recognition.
        val title = activity.getString(if (type == CaCameraType.QR) R.string.fragmentQrCodeScannerTitel else R.string.fragmentTextRecognitionScannerTitel)
        // The fragment gets this controller as its callback for codes and text blocks.
        val fragment = CaCameraFragment.newInstance(this, type)
        scannerFragment = fragment
        caInterface.setActiveFragment(fragment, title)
    }

    private fun withCalendarPermission(action: () -> Unit) {
        // Runs at once when the calendar permissions are granted; otherwise the action waits for
        // the answer to one request covering both.
        if (calendarUtil.isPermissionGranted()) {
            action()
        } else {
            calendarAction = action
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), CaConstants.PERMISSION_READ_WRITE_CALENDAR)
        }
    }

    // ============================================================================================
    // Called by the web app
    // ============================================================================================

    @JavascriptInterface
    fun postMessage(message: String) {
        // Bridge calls arrive on a WebView thread; the host is called on the UI thread.
        activity.runOnUiThread { caInterface.onMessageReceived(message) }
    }

    @JavascriptInterface
    fun scanQrCode() {
        activity.runOnUiThread { openScanner(CaCameraType.QR) }
    }

    @JavascriptInterface
    fun recognizeText() {
        activity.runOnUiThread { openScanner(CaCameraType.TEXT) }
    }

    @JavascriptInterface
    fun speak(text: String?) {
        activity.runOnUiThread { voiceInstructionHandler.onNewVoiceInstruction(text) }
    }

    @JavascriptInterface
    fun getCalendars() {
        activity.runOnUiThread {
            withCalendarPermission {
                val calendars = JSONArray()
                // A null list from calendarUtil leaves the array empty.
                calendarUtil.getCalendars()?.forEach { calendars.put(it.toJSONObject()) }
                // The array's toString is a JSON literal, which is valid as a JavaScript argument.
                evaluate("caOnCalendars($calendars)")
            }
        }
    }

    @JavascriptInterface
    fun writeIcsToCalendar(ics: String) {
        activity.runOnUiThread { withCalendarPermission { calendarUtil.writeIcsToCalendar(ics) } }
    }

    // ============================================================================================
    // From the managers
    // ============================================================================================

    override fun onUpdateBeacons(beacons: JSONArray) {
        evaluate("caOnUpdateBeacons($beacons)")
    }

    override fun onFusedLocationUpdate(fusedLocation: Location) {
        val location = JSONObject()
        location.put("latitude", fusedLocation.latitude)
        location.put("longitude", fusedLocation.longitude)
        // The Float values are widened to Double; time is the fix's UTC time in milliseconds.
        location.put("accuracy", fusedLocation.accuracy.toDouble())
        location.put("bearing", fusedLocation.bearing.toDouble())
        location.put("time", fusedLocation.time)
        evaluate("caOnLocationUpdate($location)")
    }

    override fun onQrCodeDetected(url: String) {
        // Only the first code reaches the page; the scanner closes with it.
        val fragment = scannerFragment ?: return
        scannerFragment = null
        evaluate("caOnQrCode(" + quote(url) + ")")
        caInterface.removeActiveFragment(fragment)
    }

    override fun onTextBlockRecognized(textBlock: Text.TextBlock) {
        // Every recognised block is sent, and the text scanner stays open.
        evaluate("caOnTextRecognized(" + quote(textBlock.text) + ")")
    }

    override fun onVoiceDonePlaying() {
        // Tells the page that the spoken instruction has finished.
        evaluate("caOnVoiceDone()")
    }
}
