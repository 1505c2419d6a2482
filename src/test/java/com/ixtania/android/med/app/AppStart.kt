package com.ixtania.android.med.app

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.ixtania.android.sdk.CaController
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * Starts CaActivity as the launcher does and waits for the licence check.
 */
object AppStart {

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<CaActivity> {
        val activity = Robolectric.buildActivity(CaActivity::class.java, intent).setup()
        awaitLicenceCheck()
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
