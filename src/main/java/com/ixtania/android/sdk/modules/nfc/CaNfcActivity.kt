/*
 * Handles NDEF-discovered intents, both the one that launches the activity and any delivered later
 * to a running instance. It casts each parcelable in the message extra to an NdefMessage and logs
 * it at debug level, ignoring every other action.
 */
package com.ixtania.android.sdk.modules.nfc

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixtania.android.sdk.util.CaLogging
import com.ixtania.android.sdk.util.TLL

/**
 * Receives NDEF discovered intents and logs the contained NFC messages.
 */
class CaNfcActivity : AppCompatActivity() {

    companion object { private val TAG = CaNfcActivity::class.java.simpleName }

    // A tag that starts the activity arrives with the launching intent.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val action = intent.action
        // A null or different action fails this comparison, and the intent is then ignored.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == action) {
            @Suppress("DEPRECATION")
            val rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            if (rawMessages != null) {
                // The array keeps the extra's size, so each message is stored and logged at its
                // own index.
                val messages = arrayOfNulls<NdefMessage>(rawMessages.size)
                for (i in rawMessages.indices)  {
                    messages[i] = rawMessages[i] as NdefMessage?
                    CaLogging.log(TAG, TLL.DEBUG, "NFC Message: ${messages[i]}")
                }
            }
        }
    }
}
