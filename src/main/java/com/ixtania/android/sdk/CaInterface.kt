/*
 * Declares callbacks an implementer receives for back presses, active-fragment changes, loading
 * results, incoming messages and failed authorization.
 */
package com.ixtania.android.sdk

import androidx.fragment.app.Fragment

interface CaInterface {
    fun onHandleBackPressed()
    fun setActiveFragment(fragment: Fragment, title: String)
    fun removeActiveFragment(fragment: Fragment)

    fun onFinishedLoading()
    fun onLoadingError()

    fun onMessageReceived(message: String)
    fun onAuthorizationFailed()
}
