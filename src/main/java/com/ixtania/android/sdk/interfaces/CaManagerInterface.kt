/*
 * Lifecycle hooks that the beacon and location managers implement.
 */
package com.ixtania.android.sdk.interfaces

interface CaManagerInterface {
	fun onPause()
	fun onResume()
    fun onDestroy()
}
