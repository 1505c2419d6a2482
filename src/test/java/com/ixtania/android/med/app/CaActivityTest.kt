package com.ixtania.android.med.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaActivityTest {

    @Test
    fun startShowsLoadingScreenAndLoadsNothingWhenLicenceRefused() {
        val activity = AppStart.launch().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingContainer).visibility)
        assertNull(AppStart.shadowWebView(activity).lastLoadedUrl)
    }
}
