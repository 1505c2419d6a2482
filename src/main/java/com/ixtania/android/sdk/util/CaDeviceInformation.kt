/*
 * Collects device, display, network, SIM, location and OpenGL ES facts through functions on a
 * companion object. Building an instance stores the Context and a ConnectivityManager in companion
 * fields, maps the screen density to a bucket name, and logs the network class and GL ES version.
 * Many companion functions read those stored fields, so an instance must be built before they are
 * called, and each new instance replaces what the last one stored. Many lookups catch their
 * exceptions and return a fallback such as "-", an empty string, 1080, 2048, false or the Unknown
 * class.
 */
package com.ixtania.android.sdk.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.opengl.EGL14
import android.opengl.GLES10
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import com.ixtania.android.sdk.BuildConfig
import java.util.Locale
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext

//noinspection ALL
class CaDeviceInformation(c: Context) {
    /**
     * All state and functions live here, so every instance shares one context,
     * ConnectivityManager, metrics object and density value.
     */
    companion object {
        private const val TAG = "CUDeviceInformation"

        /**
         * These public vars are both what getNetworkClass returns and what isNetwork2Slow compares
         * against, so reassigning one changes the output and the check together.
         */
        var wifi = "WiFI"
        var mobileSlow = "slow"
        var mobile2slow = "2slow"
        var mobile2g = "2G"
        var mobile3g = "3G"
        var mobile4g = "4G"
        var mobileUnknown = "Unknown"

        /**
         * Keeps "xxhdpi" until the init block replaces it with the bucket of the device that built
         * the instance.
         */
        var density = "xxhdpi"


        private lateinit var metrics: DisplayMetrics

        /**
         * Assigned only in init; functions that read it before any instance exists throw
         * UninitializedPropertyAccessException, which the catch blocks below turn into their
         * fallback values.
         */
        private lateinit var context: Context

        /**
         * The context parameter is used only for the TelephonyManager, while the Wi-Fi check goes
         * through the shared connectivityManager, so an instance must exist even when a context is
         * passed in.
         */
        fun getNetworkClass(context: Context): String{
            return try {
                // If the Wi-Fi NetworkInfo is null, state is null and the !! below throws, which
                // the outer catch turns into mobileUnknown.
                val state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected
                if (state!!){
                    wifi
                }else {
                    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // GPRS and EDGE map to the 2slow label, CDMA, 1xRTT and IDEN to 2G, LTE to 4G,
                    // and the UMTS, EVDO, HSPA-family, EHRPD and HSPAP types to 3G. Each branch
                    // logs one or more debug lines before returning its label. Any type not
                    // listed, such as NETWORK_TYPE_NR, falls to else and gives Unknown.
                    when (telephonyManager.networkType) {
                        TelephonyManager.NETWORK_TYPE_GPRS -> {
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: GPRS")
                            mobile2slow
                        }
                        TelephonyManager.NETWORK_TYPE_EDGE -> {
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EDGE")
                            mobile2slow
                        }
                        TelephonyManager.NETWORK_TYPE_UMTS -> {
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: UMTS")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EVDO0")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EVDOA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSDPA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSUPA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSPA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EVDO B")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EHRPD")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSPAP")
                            mobile3g
                        }
                        TelephonyManager.NETWORK_TYPE_CDMA -> {
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: CDMA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: 1xRTT")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: 2G")
                            mobile2g
                        }
                        TelephonyManager.NETWORK_TYPE_EVDO_0 -> {
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EVDO0")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EVDOA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSDPA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSUPA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSPA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EVDO B")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EHRPD")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSPAP")
                            mobile3g
                        }
                        TelephonyManager.NETWORK_TYPE_EVDO_A -> {
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EVDOA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSDPA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSUPA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSPA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EVDO B")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EHRPD")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSPAP")
                            mobile3g
                        }
                        TelephonyManager.NETWORK_TYPE_1xRTT -> {
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: 1xRTT")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: 2G")
                            mobile2g
                        }
                        TelephonyManager.NETWORK_TYPE_HSDPA -> {
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSDPA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSUPA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSPA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EVDO B")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EHRPD")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSPAP")
                            mobile3g
                        }
                        TelephonyManager.NETWORK_TYPE_HSUPA -> {
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSUPA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSPA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EVDO B")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EHRPD")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSPAP")
                            mobile3g
                        }
                        TelephonyManager.NETWORK_TYPE_HSPA -> {
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSPA")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EVDO B")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EHRPD")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSPAP")
                            mobile3g
                        }
                        TelephonyManager.NETWORK_TYPE_IDEN -> {
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: 2G")
                            mobile2g
                        }
                        TelephonyManager.NETWORK_TYPE_EVDO_B -> {
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EVDO B")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EHRPD")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSPAP")
                            mobile3g
                        }
                        TelephonyManager.NETWORK_TYPE_LTE -> {
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: LTE")
                            mobile4g
                        }
                        TelephonyManager.NETWORK_TYPE_EHRPD -> {
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: EHRPD")
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSPAP")
                            mobile3g
                        }
                        TelephonyManager.NETWORK_TYPE_HSPAP -> {
                            CaLogging.log(TAG, TLL.DEBUG, "Network-Type: HSPAP")
                            mobile3g
                        }
                        else -> mobileUnknown
                    }
                }
            } catch (e: Exception){
                // Any failure, including a missing READ_PHONE_STATE permission or an unbuilt
                // connectivityManager, is reported as Unknown rather than thrown.
                mobileUnknown
            }
        }

        /**
         * True for the 2slow label and for Unknown, so an undetectable network counts as slow. 2G,
         * 3G, 4G and Wi-Fi give false.
         */
        fun isNetwork2Slow() :Boolean{
            return try {
                val networkState = getNetworkClass(context)
                networkState == mobile2slow || networkState == mobileUnknown
            } catch (e: Exception){
                true
            }
        }

        /**
         * Returns 1 if the feature list is empty, has no nameless entry, or the lookup throws.
         */
        private fun getGLEsVersion() : Int{
            var openGLESVersion = 1
            try {
                val packageManager: PackageManager = context.packageManager
                val pFeatures = packageManager.systemAvailableFeatures

                if (pFeatures.isNotEmpty()) {

                    // The feature without a name carries the OpenGL ES version
                    for (pf in pFeatures) {
                        if (pf.name == null) {
                            // A nameless feature with reqGlEsVersion 0 is still reported as
                            // version 1.
                            openGLESVersion = if (pf.reqGlEsVersion != 0) {
                                getMajorVersion(pf.reqGlEsVersion)
                            } else {
                                1 // Lets call it 1
                            }
                            return openGLESVersion
                        }
                    }
                }
            } catch (e: Exception) {
            }

            return openGLESVersion
        }

        /**
         * The major version sits in the upper 16 bits; -0x10000 is the mask 0xFFFF0000. For
         * example, 0x00030002 masks to 0x00030000, and shifting right by 16 gives 3.
         */
        private fun getMajorVersion(glEsVersion: Int): Int {
            return (glEsVersion and -0x10000) shr 16
        }

        /**
         * Returns "-" when the package lookup throws.
         */
        fun getVersionName(): String {
            try {
                return context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (ignore: Exception) {
            }

            return "-"
        }

        /**
         * Reads the integer versionCode and returns it as text, or "-" if the lookup throws.
         */
        fun getVersionCode(): String {
            var version = "-"

            try {
                version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
            } catch (ignore: Exception) {
            }

            return version
        }


        /**
         * Assigned in init and read by the network functions; isNetworkAvailable has no try, so
         * calling it before any instance exists throws.
         */
        lateinit var connectivityManager : ConnectivityManager

        /**
         * Joins brand and model with one space, for example brand "Acme" and model "X1" give "Acme
         * X1".
         */
        fun getDeviceInfos(): String {
            var deviceInfo = ""

            deviceInfo += Build.BRAND + " "
            deviceInfo += Build.MODEL

            return deviceInfo
        }

        /**
         * Checks the active network whatever its transport, not only Wi-Fi. A null active network
         * makes the !! throw, which leaves the result false.
         */
        fun isWlanConnectedOrConnecting(): Boolean {
            var result = false
            try {
                val networkInfo = connectivityManager.activeNetworkInfo
                result = networkInfo?.isConnectedOrConnecting!!
            } catch (ignore: Exception) {
            }

            return result
        }

        /**
         * Reports whether the GPS provider is enabled in settings, not whether a fix is available;
         * any exception gives false.
         */
        fun isGpsAvailable(): Boolean {
            var gpsEnabled = false
            try {
                val locationManager =
                        context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (ignore: Exception) {
            }

            return gpsEnabled
        }

        /**
         * True only when the active network has a Wi-Fi, cellular, Ethernet or Bluetooth
         * transport; a network with none of these, or no active network, gives false.
         */
        fun isNetworkAvailable(): Boolean {
            val network = connectivityManager.activeNetwork ?: return false
            val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
            return when {
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
                else -> false
            }
        }

        /**
         * Returns an empty string when the TelephonyManager is missing or reading the serial
         * throws, for example a SecurityException when the caller lacks the needed permission.
         */
        fun getSerialNumber(): String {
            var currentSim = ""
            try {
                val telephonyManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                currentSim = telephonyManager!!.simSerialNumber
            } catch (ignore: Exception) {
            }

            return currentSim
        }

        /**
         * Falls back to 1080 only if reading the metrics throws; the same rule holds for
         * getDisplayHeight with 1920.
         */
        fun getDisplayWidth(): Int {
            var width = 1080 //base-width

            try {
                val displayMetrics = context.resources.displayMetrics
                width = displayMetrics.widthPixels
            } catch (ignore: Exception) {
                System.err.println("Exception getDisplayWidth")
            }
            return width
        }

        fun getDisplayHeight(): Int {
            var height = 1920 //base-heigth

            try {
                val displayMetrics = context.resources.displayMetrics
                height = displayMetrics.heightPixels
            } catch (ignore: Exception) {
                System.err.println("Exception getDisplayHeight")
            }
            return height
        }

        /**
         * Builds a throwaway 64 by 64 pbuffer and an OpenGL ES 1 context only so that
         * GL_MAX_TEXTURE_SIZE can be queried, since glGetIntegerv needs a current context. The
         * 2048 default is kept only when one of the calls throws.
         */
        fun getOpenGlMax(): Int {
            var iMaxTextureSize = 2048
            try {
                val egl = EGLContext.getEGL() as EGL10
                val dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
                val vers = IntArray(2)
                egl.eglInitialize(dpy, vers)

                // Requests an RGB color buffer at level 0 that supports pbuffer surfaces;
                // eglChooseConfig fills at most one config into configs.
                val configAttr = intArrayOf(EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER, EGL14.EGL_LEVEL, 0, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE)

                val configs = arrayOfNulls<EGLConfig>(1)
                egl.eglChooseConfig(dpy, configAttr, configs, 1, intArrayOf( 1 ))

                val surfaceAttr = intArrayOf(EGL14.EGL_WIDTH, 64, EGL14.EGL_HEIGHT, 64, EGL14.EGL_NONE)

                val surf = egl.eglCreatePbufferSurface(dpy, configs[0], surfaceAttr)

                val ctxAttrib = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL14.EGL_NONE)

                val ctx = egl.eglCreateContext(dpy, configs[0], EGL10.EGL_NO_CONTEXT, ctxAttrib)

                // Binding the surface and context makes the following GLES10 call act on this
                // temporary context.
                egl.eglMakeCurrent(dpy, surf, surf, ctx)

                val maxSize = IntArray(1)
                GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0)
                // The context is unbound before the surface and context are destroyed, and
                // eglTerminate comes last so the display stays valid for the destroy calls.
                egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)
                egl.eglDestroySurface(dpy, surf)
                egl.eglDestroyContext(dpy, ctx)
                egl.eglTerminate(dpy)
                // The result is copied only after cleanup, so an exception during cleanup leaves
                // the 2048 default.
                iMaxTextureSize = maxSize[0]
            } catch (ignore: Exception) {
            }

            return iMaxTextureSize
        }

        /**
         * An exception, such as a missing TelephonyManager, also returns false.
         */
        fun isSimActive(): Boolean {
            try {
                val telephonyManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                val simState = telephonyManager!!.simState

                // SIM_STATE_UNKNOWN and any state after SIM_STATE_READY fall through to the final
                // false.
                // Only READY gives true.
                when (simState) {
                    TelephonyManager.SIM_STATE_UNKNOWN -> CaLogging.log(TAG, TLL.DEBUG, "SIM_STATE_UNKNOWN")
                    TelephonyManager.SIM_STATE_ABSENT -> {
                        CaLogging.log(TAG, TLL.DEBUG, "SIM_STATE_ABSENT")
                        return false
                    }
                    TelephonyManager.SIM_STATE_PIN_REQUIRED -> {
                        CaLogging.log(TAG, TLL.DEBUG, "SIM_STATE_PIN_REQUIRED")
                        return false
                    }
                    TelephonyManager.SIM_STATE_PUK_REQUIRED -> {
                        CaLogging.log(TAG, TLL.DEBUG, "SIM_STATE_PUK_REQUIRED")
                        return false
                    }
                    TelephonyManager.SIM_STATE_NETWORK_LOCKED -> {
                        CaLogging.log(TAG, TLL.DEBUG, "SIM_STATE_NETWORK_LOCKED")
                        return false
                    }
                    TelephonyManager.SIM_STATE_READY -> {
                        CaLogging.log(TAG, TLL.DEBUG, "SIM_STATE_READY")
                        return true
                    }
                }
            } catch (ignore: Exception) {
            }

            return false
        }

        /**
         * Uses the passed context rather than the stored one, so it works before any instance is
         * built.
         */
        fun isLocationEnabled(context: Context): Boolean {
            var locationMode = 0


            try {
                locationMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)

            } catch (e: Settings.SettingNotFoundException) {
            }

            // A missing LOCATION_MODE setting leaves locationMode at 0, which equals
            // LOCATION_MODE_OFF, so the result is false.
            val isEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF

            if (BuildConfig.CU_DEBUG) {
                CaLogging.log(TAG, TLL.DEBUG, "isLocationEnabled: $isEnabled")
            }
            return isEnabled
        }



        /**
         * Math.round rounds halves up, for example at hdpi density 1.5, 3 dp gives 4.5 and rounds
         * to 5 px.
         */
        fun convertDpToPx(dp: Int): Int {
            // This scales by the logical density of the screen's bucket, as Android's dp do. For
            // example, xhdpi has a density of 2, so 10 dp gives 20 px.
            return Math.round(dp * context.resources.displayMetrics.density)
        }

        fun convertPxToDp(px: Int): Int {
            // This uses the system Resources rather than the shared context. For example, with
            // density 3 (xxhdpi), 30 px gives 10 dp.
            return Math.round(px / Resources.getSystem().displayMetrics.density)
        }

        /**
         * Returns the user's font size multiplier from the stored context's configuration, 1.0 at
         * the default size.
         */
        fun getFontScale(): Float {
            return context.resources.configuration.fontScale
        }

        /**
         * Joins language and country with an underscore, for example "de_DE"; a locale with no
         * country gives a trailing underscore such as "en_".
         */
        fun getLanguageCode(): String {
            return Locale.getDefault().language + "_" + Locale.getDefault().country
        }
    }


    /**
     * The order matters: context and connectivityManager must be set before getNetworkClass and
     * getGLEsVersion run below, because both read them.
     */
    init {
        context = c

        connectivityManager = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        metrics = context.resources.displayMetrics

        CaLogging.log(TAG, TLL.DEBUG, "System metrics: $metrics")

        // Matches exact float values only, so densities between buckets, such as 1.33 or 2.625,
        // and anything above 3, such as 4.0, all become "xxxhdpi".
        density = when {
            metrics.density == 0.75f -> "ldpi"
            metrics.density == 1f -> "mdpi"
            metrics.density == 1.5f -> "hdpi"
            metrics.density == 2f -> "xhdpi"
            metrics.density == 3f -> "xxhdpi"
            else -> "xxxhdpi"
        }

        CaLogging.log(TAG, TLL.DEBUG, "Density: $density")
        CaLogging.log(TAG, TLL.DEBUG, "NetworkClass: ${getNetworkClass(context)}")
        // An exception while probing the GL ES version only skips this log line and never stops
        // construction.
        try{
            CaLogging.log(TAG, TLL.DEBUG, "GLEs Version: ${getGLEsVersion()}")
        }catch (ignore: Exception){
        }



    }
}
