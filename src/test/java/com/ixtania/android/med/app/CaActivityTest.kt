/*
 * Robolectric tests of the app's start, run through AppStart, and of the controller's behaviour
 * towards the page and the host. Most tests start the real CaActivity, where the licence check is
 * refused. They then call onAuthorized on the activity's controller, found as the WebView's
 * JavaScript interface, to take the accepted path without a server. Other tests build a second
 * controller on a fresh WebView with RecordingHost to see what it tells its host. Page loads and
 * errors are driven by calling the WebView client by hand, and permission answers by calling
 * onRequestPermissionsResult.
 */
package com.ixtania.android.med.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.ixtania.android.sdk.CaController
import com.ixtania.android.sdk.CaInterface
import com.ixtania.android.sdk.util.CaConstants
import com.ixtania.android.sdk.util.CaDeviceInformation
import com.ixtania.android.sdk.util.CaPreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CaActivityTest {

    /** A host that records what the controller tells it. */
    class RecordingHost : CaInterface {
        /**
         * Host calls in order, each as a short word followed by its argument.
         */
        val calls = mutableListOf<String>()
        override fun onHandleBackPressed() { calls += "back" }
        override fun setActiveFragment(fragment: Fragment, title: String) { calls += "fragment $title" }
        override fun removeActiveFragment(fragment: Fragment) { calls += "remove" }
        override fun onFinishedLoading() { calls += "finished" }
        override fun onLoadingError() { calls += "error" }
        override fun onMessageReceived(message: String) { calls += "message $message" }
        override fun onAuthorizationFailed() { calls += "authorizationFailed" }
    }

    @Test
    fun startShowsLoadingScreenAndLoadsNothingWhenLicenceRefused() {
        // After launch the licence check has answered; with it refused, nothing is loaded and the
        // loading screen stays.
        val activity = AppStart.launch().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingContainer).visibility)
        assertNull(AppStart.shadowWebView(activity).lastLoadedUrl)
    }

    @Test
    fun refusedLicenceTellsHostAndPageMessagesReachIt() {
        val activity = AppStart.launch().get()
        val host = RecordingHost()
        val webView = WebView(activity)
        // A second controller on its own WebView, with subdomain "test" and no URL.
        val controller = CaController(webView, activity, host, "key", "app", false, false, null, "test")
        // Joins the authorization thread and idles the main looper, so the posted answer reaches
        // the host.
        AppStart.awaitLicenceCheck()
        assertEquals(listOf("authorizationFailed"), host.calls)
        assertNull(shadowOf(webView).lastLoadedUrl)

        // postMessage goes through runOnUiThread, so the looper is idled before checking.
        controller.postMessage("hallo")
        AppStart.idle()
        assertEquals("message hallo", host.calls.last())
    }

    @Test
    fun acceptedLicenceLoadsStartPageAndFinishedLoadingHidesLoadingScreen() {
        val activity = AppStart.launch().get()
        // Calls the accepted path directly; the expected address is the one built from the
        // subdomain.
        AppStart.controller(activity).onAuthorized()
        assertEquals("https://test.sdk-vendor.example/", AppStart.shadowWebView(activity).lastLoadedUrl)

        // finishPage drives onPageFinished, which makes the host hide its loading screen.
        AppStart.finishPage(activity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingContainer).visibility)
    }

    @Test
    fun mainFrameLoadErrorIsReported() {
        val activity = AppStart.launch().get()
        val host = RecordingHost()
        val webView = WebView(activity)
        CaController(webView, activity, host, "key", "app", false, false, "https://app.example/", null)
        val client = shadowOf(webView).webViewClient
        // The same error for a sub-resource and then for the main frame: only the second reaches
        // the host, so one error is counted.
        for (mainFrame in listOf(false, true)) {
            val request = object : android.webkit.WebResourceRequest {
                override fun getUrl() = Uri.parse("https://app.example/")
                override fun isForMainFrame() = mainFrame
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            client.onReceivedError(webView, request, object : android.webkit.WebResourceError() {
                override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = "host lookup"
            })
        }
        assertEquals(1, host.calls.count { it == "error" })
    }

    @Test
    fun pushTokenReachesPageOnceLoaded() {
        val activity = AppStart.launch().get()
        val webView = WebView(activity)
        val controller = CaController(webView, activity, RecordingHost(), "key", "app", false, false, null, "test")
        controller.onAuthorized()
        // The page has not finished yet, so the token is only held and no script runs.
        controller.setFirebasePushToken("token-1")
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        AppStart.idle()
        // onPageFinished sends the held token, quoted as a JavaScript string.
        assertEquals("caSetPushToken(\"token-1\")", shadowOf(webView).lastEvaluatedJavascript)
        // Called on the main thread, runOnUiThread runs at once, so the new token is sent without
        // idling.
        controller.setFirebasePushToken("token-2")
        assertEquals("caSetPushToken(\"token-2\")", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun firebaseTokenFailureHandsNullToPage() {
        val activity = AppStart.launch().get()
        // AppStart.launch waited for the failed Firebase token task; its null token is sent as the
        // JavaScript null once the page finishes.
        AppStart.controller(activity).onAuthorized()
        AppStart.finishPage(activity)
        assertEquals("caSetPushToken(null)", AppStart.shadowWebView(activity).lastEvaluatedJavascript)
    }

    @Test
    fun openedPushHandsItsDataJsonToPage() {
        // The dataJson extra becomes the push payload. quote escapes its quotes, and the Kotlin
        // literal escapes them once more.
        val intent = Intent(RuntimeEnvironment.getApplication(), CaActivity::class.java).putExtra("dataJson", "{\"id\":\"7\"}")
        val activity = AppStart.launch(intent).get()
        AppStart.controller(activity).onAuthorized()
        AppStart.finishPage(activity)
        assertEquals("caOnPushNotification(\"{\\\"id\\\":\\\"7\\\"}\")", AppStart.shadowWebView(activity).lastEvaluatedJavascript)
    }

    @Test
    fun appLinkIsLoadedAfterLicenceCheckAndAtOnceAfterwards() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://test.sdk-vendor.example/termin/1"))
        val launched = AppStart.launch(intent)
        val activity = launched.get()
        // Before acceptance the link is held and nothing is loaded.
        assertNull(AppStart.shadowWebView(activity).lastLoadedUrl)
        AppStart.controller(activity).onAuthorized()
        // onAuthorized loads the held link instead of the start address.
        assertEquals("https://test.sdk-vendor.example/termin/1", AppStart.shadowWebView(activity).lastLoadedUrl)

        // After acceptance a new link is loaded at once.
        launched.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://test.sdk-vendor.example/termin/2")))
        assertEquals("https://test.sdk-vendor.example/termin/2", AppStart.shadowWebView(activity).lastLoadedUrl)
    }

    @Test
    fun everyFifteenthStartAsksForReview() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // With the counter preset at 14, the first launch raises it to 15 with no review log. The
        // second raises it to 16 and logs the failed review request.
        preferences.edit().putInt(CaConstants.APP_START_COUNTER, 14).commit()
        AppStart.launch()
        assertEquals(15, preferences.getInt(CaConstants.APP_START_COUNTER, 0))
        assertTrue(ShadowLog.getLogsForTag("PlayCore").isEmpty())

        // Start 15: the review flow is requested; without the Play Store it fails and is logged.
        AppStart.launch()
        assertEquals(16, preferences.getInt(CaConstants.APP_START_COUNTER, 0))
        assertTrue(ShadowLog.getLogsForTag("PlayCore").any { it.msg.contains("Play Store") })
    }

    @Test
    fun backGoesBackInWebViewElseMovesTaskToBack() {
        val activity = AppStart.launch().get()
        // With page history, back goes back in the page and neither moves the task nor finishes
        // the activity.
        AppStart.shadowWebView(activity).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, AppStart.shadowWebView(activity).goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)

        // An open fragment is closed first.
        activity.setActiveFragment(Fragment(), "scanner")
        AppStart.idle()
        activity.onBackPressed()
        AppStart.idle()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(1, AppStart.shadowWebView(activity).goBackInvocations)

        // Without history the host moves the task to the back instead of finishing the activity.
        AppStart.shadowWebView(activity).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun fragmentsAreAddedAndPoppedBackTo() {
        val activity = AppStart.launch().get()
        val first = Fragment()
        val second = Fragment()
        activity.setActiveFragment(first, "first")
        activity.setActiveFragment(second, "second")
        AppStart.idle()
        // Each fragment is a back-stack entry in the contentFrame container.
        assertEquals(2, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(R.id.contentFrame, first.id)

        // Showing first again leaves only first, with its title as its tag.
        activity.setActiveFragment(first, "first")
        AppStart.idle()
        assertEquals(listOf("first"), activity.supportFragmentManager.fragments.map { it.tag })

        // Removing it empties the back stack.
        activity.removeActiveFragment(first)
        AppStart.idle()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun cameraRefusalLeavesScannerClosed() {
        val activity = AppStart.launch().get()
        // Without the camera permission the scanner asks for it under PERMISSION_CAMERA.
        AppStart.controller(activity).scanQrCode()
        AppStart.idle()
        assertEquals(CaConstants.PERMISSION_CAMERA, shadowOf(activity).lastRequestedPermission.requestCode)

        // A denial drops the waiting scanner type, so no fragment is added.
        activity.onRequestPermissionsResult(CaConstants.PERMISSION_CAMERA, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        AppStart.idle()
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun cameraGrantOpensScanner() {
        val activity = AppStart.launch().get()
        AppStart.controller(activity).scanQrCode()
        AppStart.idle()
        // openScanner checks the permission again after the answer, so the grant must also be in
        // place or it would ask again.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(CaConstants.PERMISSION_CAMERA, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        AppStart.idle()
        // The fragment's tag is the scanner title for QR codes.
        assertEquals(listOf("QR-Code scannen"), activity.supportFragmentManager.fragments.map { it.tag })
    }

    @Test
    fun authorisationTimeIsStoredEncrypted() {
        val activity = AppStart.launch().get()
        AppStart.controller(activity).onAuthorized()
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val stored = preferences.getString(CaConstants.LAST_SDK_AUTHORISATION, null)!!
        val read = CaPreferenceManager(activity, preferences, "", "", "").getString(CaConstants.LAST_SDK_AUTHORISATION, null)!!
        // Read back through CaPreferenceManager, the value is a time as yyyy-MM-dd HH:mm:ss. The
        // raw stored string differs, so the value is not kept in plain text.
        assertTrue(read, read.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")))
        assertNotEquals(read, stored)
    }

    @Test
    fun preferenceManagersKeepToTheirOwnFileAndReadBackOnce() {
        val activity = AppStart.launch().get()
        // Each manager wraps its own preferences file.
        fun manager(name: String) = CaPreferenceManager(activity, activity.getSharedPreferences(name, 0), "", "", "")
        manager("eins").edit().putString("termin", "1").commit()
        val zwei = manager("zwei")
        // A value written and read through the same manager comes back, and the other file does
        // not contain it.
        zwei.putInt("zaehler", 2).commit()
        assertEquals(2, zwei.getInt("zaehler", 0))
        assertFalse(manager("eins").contains("zaehler"))

        // After the device id changed the value can't be decrypted: the default comes back.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "e5f6a7b8")
        // The same key now gives the defaults from both getInt and getString.
        assertEquals(-1, zwei.getInt("zaehler", -1))
        assertNull(zwei.getString("zaehler", null))
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun dpFollowTheDensityBucketNotThePanelsDpi() {
        val activity = AppStart.launch().get()
        // A panel of 400 dpi in the xxhdpi bucket (480).
        listOf(activity.application.resources, Resources.getSystem()).forEach { it.displayMetrics.xdpi = 400f }
        assertEquals(30, CaDeviceInformation.convertDpToPx(10))
        assertEquals(10, CaDeviceInformation.convertPxToDp(30))
    }

    @Test
    fun deviceInformationReadsTheDevice() {
        val activity = AppStart.launch().get()
        // Without qualifiers Robolectric's default configuration is mdpi, and the version name
        // must match the package's own.
        val metrics = activity.resources.displayMetrics
        assertEquals(metrics.widthPixels, CaDeviceInformation.getDisplayWidth())
        assertEquals(metrics.heightPixels, CaDeviceInformation.getDisplayHeight())
        assertEquals("mdpi", CaDeviceInformation.density)
        assertEquals(activity.packageManager.getPackageInfo(activity.packageName, 0).versionName, CaDeviceInformation.getVersionName())
        assertTrue(CaDeviceInformation.isNetworkAvailable())
    }
}
