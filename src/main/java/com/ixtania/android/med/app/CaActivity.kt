/*
 * Hosts a WebView and a loading overlay, hands both to a CaController built in onCreate, and
 * relays lifecycle calls, back presses, permission results, the Firebase push token, push payloads
 * and app-link URIs to that controller. Intents take the same path whether they start the activity
 * or arrive later through onNewIntent, because both reach deserializeIntent. The controller calls
 * back through CaInterface to hide the overlay, push or pop fragments in contentFrame, or send the
 * task to the background. A launch counter in the default shared preferences starts the Play
 * in-app review flow on every fifteenth start.
 */
package com.ixtania.android.med.app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.ixtania.android.sdk.CaController
import com.ixtania.android.sdk.CaInterface
import com.ixtania.android.sdk.util.CaConstants
import com.ixtania.android.sdk.util.CaLogging
import com.ixtania.android.sdk.util.TLL
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.messaging.FirebaseMessaging

class CaActivity: AppCompatActivity(), CaInterface {

    companion object {
        private const val TAG: String = "CaActivity"
    }

    /**
     * Set when the controller reports that loading has finished; nothing in this class reads it
     * back.
     */
    protected var hideLoadingScreenCalled: Boolean = false

    /**
     * Null until onCreate builds it, and every use goes through a safe call, so anything forwarded
     * before then is dropped.
     */
    protected var caController: CaController? = null

    /**
     * Both views are assigned in onCreate after setContentView, so reading either one earlier
     * throws an UninitializedPropertyAccessException.
     */
    protected lateinit var loadingContainer: RelativeLayout

    protected lateinit var webView: WebView

    override fun onNewIntent(intent: Intent?) {
        CaLogging.log(TAG, TLL.DEBUG, "onNewIntent")
        super.onNewIntent(intent)
        // Forwards the new intent's push payload or link to the controller that is already
        // running.
        deserializeIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        CaLogging.log(TAG, TLL.DEBUG, "onCreate")

        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.ca_activity)

        // The light navigation bar flag needs API 26, so older versions get the same flags without
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else {
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // Lets the content draw under the status and navigation bars.
        this.window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        this.loadingContainer = findViewById(R.id.loadingContainer)
        this.webView = findViewById(R.id.mainWebView)

        // Keeps a controller that is already set; a new activity instance starts with null and
        // builds one here.
        if (this.caController == null) {
            CaLogging.log(TAG, TLL.DEBUG, "create CaController ...")

            this.caController = CaController(
                this.webView,
                this,
                this,
                "YOUR_API_KEY",
                "YOUR_APP_ID",
                true,
                true,
                null,
                "test"
            )
        }

        // Runs after the controller exists so the asynchronous token callback can reach it.
        processPushToken(true)

        // Must follow controller creation, or the push data and link URL would be lost to the
        // null-safe calls.
        this.deserializeIntent(intent)

        try {
            // Defaults to 1 when nothing is stored, so the first launch reads 1 and stores 2. The
            // fifteenth launch reads 15 and opens the review, then 30, 45 and so on.
            val startCounter = PreferenceManager.getDefaultSharedPreferences(
                this.applicationContext
            ).getInt(CaConstants.APP_START_COUNTER, 1)

            CaLogging.log(TAG, TLL.DEBUG, "appStartCounter: $startCounter")

            // apply persists asynchronously, so the new count is visible in memory at once.
            PreferenceManager.getDefaultSharedPreferences(this.applicationContext).edit().putInt(CaConstants.APP_START_COUNTER, startCounter + 1).apply()

            // Ask for a review on every 15th app start
            if (startCounter % 15 == 0) {
                this.inAppReview()
            }

        } catch (e: Exception) {
            // A preference or review failure is only logged and does not stop onCreate.
            CaLogging.logException(e)
        }
    }

    /**
     * Stores the flag, then requests the token whatever the flag is; the result arrives later on
     * the listener, and a failed task sends null to the controller.
     */
    fun processPushToken(enabled: Boolean) {
        CaLogging.log(TAG, TLL.DEBUG, "processPushToken, enabled: $enabled")

        // commit writes synchronously on the calling thread, unlike the apply used for the
        // counter.
        PreferenceManager.getDefaultSharedPreferences(this.applicationContext).edit().putBoolean(CaConstants.PUSH_ENABLED, enabled).commit()

        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    this.caController?.setFirebasePushToken(null)
                    return@addOnCompleteListener
                }

                val token = task.result

                CaLogging.log(TAG, TLL.DEBUG, "FirebaseMessaging token: $token")

                this.caController?.setFirebasePushToken(token)
            }
        } catch (e: Exception) {
            // Catches only exceptions thrown while the request is being set up; a failed token
            // task is handled inside the listener.
            e.printStackTrace()
        }
    }

    /**
     * Requests a ReviewInfo and launches the flow with it; on failure it only logs, and Play
     * decides whether a dialog appears at all.
     */
    fun inAppReview() {
        CaLogging.log(TAG, TLL.DEBUG, "inAppReview")

        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()

        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(this, reviewInfo)
                flow.addOnCompleteListener {
                    // Nothing to do once the review flow has finished
                }
            } else {
                // There was some problem, continue regardless of the result.
                CaLogging.log(TAG, TLL.ERROR, task.exception.toString())
            }
        }

    }

    /**
     * Takes the push JSON from the extras and the deep-link URI from the intent data, and forwards
     * each to the controller; a null intent returns at once.
     */
    fun deserializeIntent(intent: Intent?) {
        CaLogging.log(TAG, TLL.DEBUG, "deserializeIntent")

        if (intent == null) {
            return
        }

        val intentData = intent.extras

        if (intentData != null) {
            CaLogging.log(TAG, TLL.DEBUG, "deserializeIntent: extras: " + intentData)

            // Only debug builds log every extra with its runtime class name.
            if (BuildConfig.CU_DEBUG) {
                val keys: Set<String> = intentData.keySet()

                for (key in keys) {
                    val value = intentData[key]

                    if (value != null) {
                        CaLogging.log(
                            TAG,
                            TLL.DEBUG,
                            "deserializeIntent: Bundle: key: " + key + ", value: " + value + ", name: " + value.javaClass.name
                        )
                    }
                }
            }

            val dataJson = intentData.getSerializable(CaConstants.PUSH_NOTIFICATION_JSON)

            if (dataJson != null) {
                // The cast throws ClassCastException if a value of another type is stored under
                // this key.
                val pushNotificationDataJson = dataJson as String

                CaLogging.log(
                    TAG,
                    TLL.DEBUG,
                    "deserializeIntent: pushNotificationDataJson: " + pushNotificationDataJson
                )

                this.caController?.setPushNotificationData(pushNotificationDataJson)
            }
        }

        CaLogging.log(TAG, TLL.DEBUG, "deserializeIntent: action: " + intent.action)

        CaLogging.log(TAG, TLL.DEBUG, "deserializeIntent: data: " + intent.data)

        val uri = intent.data

        if (uri != null) {
            CaLogging.log(TAG, TLL.DEBUG, "deserializeIntent: appLinkUrl: $uri")
            // The URI is passed on as its string form.
            this.caController?.setAppLinkUrl(uri.toString())
        }
    }

    override fun onBackPressed() {
        // An open fragment is closed by the default back handling; otherwise the controller decides.
        if (this.supportFragmentManager.backStackEntryCount > 0) super.onBackPressed() else this.caController?.onBackPressed()

        CaLogging.log(
            TAG,
            TLL.DEBUG,
            "onBackPressed - webView.canGoBack(): " + this.webView.canGoBack() + ", backstackEntryCount: " + this.supportFragmentManager.backStackEntryCount
        )
    }

    override fun onResume() {
        CaLogging.log(TAG, TLL.DEBUG, "onResume")
        super.onResume()
        // The controller resumes after the activity itself has resumed.
        this.caController?.onResume()
    }

    override fun onPause() {
        CaLogging.log(TAG, TLL.DEBUG, "onPause")
        super.onPause()
        // The controller pauses after the activity's own pause handling.
        this.caController?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The controller is torn down after the activity's own destroy handling.
        this.caController?.onDestroy()
    }

    /**
     * Finishes this instance and starts a fresh one; CLEAR_TOP drops activities above an existing
     * CaActivity in the task. setActiveFragment uses it to recover from a failed transaction.
     */
    fun restartActivity() {
        CaLogging.log(TAG, TLL.DEBUG, "restartActivity")

        val intent = Intent(this, CaActivity::class.java)

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        this.finish()

        this.startActivity(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first grant result is checked, and only for the log; the controller receives
        // the full arrays.
        val result = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

        CaLogging.log(TAG, TLL.DEBUG, "onRequestPermissionsResult: " + result + ", permissions: " + permissions.size + ", " + permissions.joinToString())

        this.caController?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onFinishedLoading() {
        CaLogging.log(TAG, TLL.DEBUG, "onFinishedLoading")

        this.hideLoadingScreenCalled = true

        // Removes the overlay from layout so the WebView underneath shows.
        this.loadingContainer.visibility = View.GONE
    }

    override fun onLoadingError() {
        CaLogging.log(TAG, TLL.WARNING, "loadingError")
    }

    override fun onMessageReceived(message: String) {
        CaLogging.log(TAG, TLL.WARNING, "onMessageReceived: $message")
    }

    override fun onAuthorizationFailed() {
        CaLogging.log(TAG, TLL.ERROR, "onAuthorizationFailed")
    }

    override fun onHandleBackPressed() {
        CaLogging.log(TAG, TLL.DEBUG, "onHandleBackPressed")
        // Backgrounds the whole task instead of finishing, so the activity and its controller stay
        // alive.
        this.moveTaskToBack(true)
    }

    /**
     * An added fragment is raised by popping everything above it, while a new one is added and
     * pushed on the back stack; any exception is logged and the activity restarted.
     */
    override fun setActiveFragment(fragment: Fragment, title: String) {
        CaLogging.log(TAG, TLL.DEBUG, "setActiveFragment")

        try {
            CaLogging.log(TAG, TLL.DEBUG, "setActiveFragment: $title, nextFragment: $fragment")

            // Flushes queued transactions so that isAdded and the fragments list reflect earlier
            // commits.
            this.supportFragmentManager.executePendingTransactions()

            CaLogging.log(
                TAG,
                TLL.DEBUG,
                "setActiveFragment - nextFragment.isAdded: " + fragment.isAdded
            )

            if (fragment.isAdded) {
                // With fragments [A, B, C] and A requested, index 2 (C) counts 1, index 1 (B)
                // counts 2 and index 0 breaks, so two entries are popped. If the fragment is
                // missing from the list, popCount ends equal to the list size.
                var popCount = 0

                // Count the fragments stacked above the requested one
                for (i in this.supportFragmentManager.fragments.size - 1 downTo 0) {

                    val currentFragment: Fragment = this.supportFragmentManager.fragments.get(i)

                    CaLogging.log(TAG, TLL.DEBUG, "setActiveFragment - fragment " + currentFragment)

                    if (currentFragment == fragment) {
                        break
                    }

                    popCount++
                }

                CaLogging.log(TAG, TLL.DEBUG, "setActiveFragment - popCount: $popCount")

                for (i in 0 until popCount) {
                    // Each call queues an asynchronous pop of the top back-stack entry.
                    this.supportFragmentManager.popBackStack()
                }

                return
            }

            // The title is both the fragment tag and the back-stack entry name.
            val ft = this.supportFragmentManager.beginTransaction()

            ft.add(R.id.contentFrame, fragment, title)

            ft.addToBackStack(title)

            ft.commit()
        } catch (e: Exception) {
            CaLogging.logException(e)

            this.restartActivity()
        }
    }

    override fun removeActiveFragment(fragment: Fragment) {
        CaLogging.log(TAG, TLL.DEBUG, "removeActiveFragment")

        // Pops every back-stack entry whichever fragment is passed, so only what was never put on
        // the back stack remains.
        val backStackEntryCount = supportFragmentManager.backStackEntryCount

        for (i in 0 until backStackEntryCount) {
            supportFragmentManager.popBackStack()
        }
    }
}
