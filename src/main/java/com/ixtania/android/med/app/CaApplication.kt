/*
 * Initialises Firebase in Application.onCreate, which runs before any activity is created, so the
 * FirebaseMessaging calls in CaActivity find a default app; creation and termination are logged.
 */
package com.ixtania.android.med.app

import android.app.Application
import com.ixtania.android.sdk.util.CaLogging
import com.ixtania.android.sdk.util.TLL
import com.google.firebase.FirebaseApp

class CaApplication: Application() {
    companion object {
        private const val TAG = "CaApplication"
    }

    override fun onCreate() {
        CaLogging.log(TAG, TLL.DEBUG, "onCreate")

        super.onCreate()

        FirebaseApp.initializeApp(this)
    }

    override fun onTerminate() {
        super.onTerminate()

        CaLogging.log(TAG, TLL.DEBUG, "onTerminate")
    }
}
