package com.ixtania.android.sdk.modules.nfc

import android.content.Context
import android.nfc.NfcAdapter

/**
 * Helper for checking NFC support on the device.
 */
object CaNfcUtil {

    fun isNFCAvailable(context: Context): Boolean {
        // getDefaultAdapter returns null when the device has no NFC hardware, so null means
        // unavailable.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        return nfcAdapter != null
    }
}
