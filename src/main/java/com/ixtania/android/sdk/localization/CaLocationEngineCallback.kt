/*
 * Generic result callback: onSuccess carries a T, onFailure carries the exception.
 */
package com.ixtania.android.sdk.localization

interface CaLocationEngineCallback<T> {
    fun onSuccess(result: T)
    fun onFailure(exception: Exception)
}
