package com.ixtania.android.med.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric, the app's host here, launches the app as a phone does (CaApplication,
 * then CaActivity from the launcher intent), waits for the licence check and prints what the
 * screen and the controller show.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Android's default handler for uncaught exceptions; without one Crashlytics ends the JVM.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(CaActivity::class.java, launcher).setup()
        Thread.getAllStackTraces().keys.filter { it.name == "CaController-authorization" }.forEach { it.join(60000) }
        shadowOf(Looper.getMainLooper()).idle()

        val activity = controller.get()
        val webView = activity.findViewById<WebView>(R.id.mainWebView)
        val loading = activity.findViewById<View>(R.id.loadingContainer)
        println("== App started ==")
        println("activity         : ${activity.javaClass.name}, ${activity.lifecycle.currentState}")
        println("layout           : ${activity.resources.getResourceEntryName(R.layout.ca_activity)}")
        println("loading screen   : ${if (loading.visibility == View.VISIBLE) "shown" else "hidden"}")
        println("web app URL      : ${shadowOf(webView).lastLoadedUrl ?: "none loaded (licence refused)"}")
        println("JavaScript bridge: ${shadowOf(webView).getJavascriptInterface("CaController")?.javaClass?.name}")
        println("fragments        : ${activity.supportFragmentManager.fragments.map { it.tag }}")
    }
}
