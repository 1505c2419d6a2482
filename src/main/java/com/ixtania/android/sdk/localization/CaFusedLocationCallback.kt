package com.ixtania.android.sdk.localization

import android.location.Location

interface CaFusedLocationCallback {
    fun onFusedLocationUpdate(fusedLocation: Location)
}
