/*
 * Routes SDK logging: log passes tagged text to Timber at the level mapped from TLL, but only when
 * BuildConfig.CU_DEBUG is set, so other builds log nothing through it. logException always prints
 * the stack trace and, only without CU_DEBUG, records the throwable in Firebase Crashlytics.
 */
package com.ixtania.android.sdk.util

import android.content.Context
import com.ixtania.android.sdk.BuildConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

object CaLogging {

    private val TAG = CaLogging::class.java.simpleName

    /**
     * ============================================================================================
     * LOGGING
     * ============================================================================================
     */

    fun log(tag: String, logLevel: TLL, text: String) {
        if (BuildConfig.CU_DEBUG) {
            // Any level other than ERROR, WARNING or DEBUG is logged as verbose.
            when {
                logLevel === TLL.ERROR -> Timber.tag(tag).e(text)
                logLevel === TLL.WARNING -> Timber.tag(tag).w(text)
                logLevel === TLL.DEBUG -> Timber.tag(tag).d(text)
                else -> Timber.tag(tag).v(text)
            }
        }
    }

    fun logException(exception: Throwable) {
        try {
            exception.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (!BuildConfig.CU_DEBUG) FirebaseCrashlytics.getInstance()
            .recordException(exception)
    }

    private var context: Context? = null

    fun setContext(context: Context) {
        this.context = context
    }
}
