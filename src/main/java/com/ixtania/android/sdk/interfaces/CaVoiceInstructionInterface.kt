/*
 * Single-method callback signalling that voice playback has ended.
 */
package com.ixtania.android.sdk.interfaces

interface CaVoiceInstructionInterface {
    fun onVoiceDonePlaying()
}
