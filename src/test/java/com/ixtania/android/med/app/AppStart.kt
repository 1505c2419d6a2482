package com.ixtania.android.med.app

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.ixtania.android.sdk.CaController
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * Starts CaActivity as the launcher does and waits for the licence check.
 */
object AppStart {

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<CaActivity> {
        // The device's part: its id (8 characters, the salt length that the JVM's PBE cipher
        // takes) and what ML Kit's init provider does when Android creates it.
        val application = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        // Android's default handler for uncaught exceptions; without one Crashlytics ends the JVM
        // (Firebase Sessions' service binder is null under Robolectric).
        Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        MlKitContext.initializeIfNeeded(application)
        val activity = Robolectric.buildActivity(CaActivity::class.java, intent).setup()
        awaitLicenceCheck()
        // Firebase's token request fails offline; its answer reaches the controller.
        val token = FirebaseMessaging.getInstance().token
        val deadline = System.currentTimeMillis() + 30000
        while (!token.isComplete && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
        idle()
        return activity
    }

    /**
     * Starts the app with location and Bluetooth granted, takes the step that follows the licence
     * server's acceptance and lets the page finish loading.
     */
    fun launchAuthorized(): CaActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN)
        val activity = launch().get()
        controller(activity).onAuthorized()
        finishPage(activity)
        return activity
    }

    fun awaitLicenceCheck() {
        Thread.getAllStackTraces().keys.filter { it.name == "CaController-authorization" }.forEach { it.join(60000) }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun webView(activity: CaActivity): WebView = activity.findViewById(R.id.mainWebView)

    fun shadowWebView(activity: CaActivity): ShadowWebView = shadowOf(webView(activity))

    /** The bridge object that the page calls. */
    fun controller(activity: CaActivity): CaController = shadowWebView(activity).getJavascriptInterface("CaController") as CaController

    /** The page has loaded: the WebViewClient's callback, as the WebView would call it. */
    fun finishPage(activity: CaActivity) {
        val webView = webView(activity)
        shadowWebView(activity).webViewClient.onPageFinished(webView, webView.url)
        idle()
    }
}
