/*
 * Wraps Android TextToSpeech to speak instruction strings and tells the
 * CaVoiceInstructionInterface callback whenever an utterance finishes, fails or is stopped.
 * Construction takes a snapshot of the music and notification stream volumes and starts the
 * engine, which initializes asynchronously. Only once its init lambda reports success is the
 * language chosen and the progress listener attached, so no done callbacks can arrive before then.
 * soundStatus starts as UNBEKANNT and becomes NICHT_VERFUEGBAR when init fails, throws, or finds
 * the ringer outside normal mode. Call shutdown when finished to detach the listener and release
 * the engine.
 */
package com.ixtania.android.sdk.util

import android.content.Context
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.ixtania.android.sdk.BuildConfig
import com.ixtania.android.sdk.enums.CaSoundStatus
import com.ixtania.android.sdk.interfaces.CaVoiceInstructionInterface
import com.ixtania.android.sdk.util.CaLogging.log
import java.util.Locale

/**
 * onInit is called from the init lambda rather than registered directly as the listener, so it
 * runs before initializeWithLanguage sets the language.
 */
class CaVoiceInstructionHandler(context: Context, locale: Locale, val callback: CaVoiceInstructionInterface): TextToSpeech.OnInitListener
{
    private val textToSpeech: TextToSpeech
    private var audioManager:AudioManager
    // The music and notification volumes are read once in init, and onInit logs the initial
    // values.
    private var initialMusicStreamVolume: Int
    private var currentMusicStreamVolume: Int
    private val initialNotificationStreamVolume: Int
    private var currentNotificationStreamVolume: Int
    private var isLanguageSupported = false
    // Holds the text of the last instruction that was accepted; an identical next instruction is
    // accepted but not spoken again.
    var lastVoiceInstruction: String? = null
    var soundStatus = CaSoundStatus.UNBEKANNT
    private val DEFAULT_VOLUME_LEVEL = 10f
    private var volumeLevel = DEFAULT_VOLUME_LEVEL
    companion object {
        private val TAG = "CaVoiceInstructionHandler"
    }
    // The TextToSpeech instance gets its own init lambda, which hands the status on to onInit.
    init {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        initialMusicStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        currentMusicStreamVolume = initialMusicStreamVolume
        initialNotificationStreamVolume =
            audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
        currentNotificationStreamVolume = initialNotificationStreamVolume

        // The lambda runs after the constructor returns; until it reports SUCCESS,
        // isLanguageSupported stays false and no progress listener is set.
        textToSpeech = TextToSpeech(context) {
            log(TAG, TLL.DEBUG, "TextToSpeech init status $it")
            onInit(it)
            if (it == TextToSpeech.SUCCESS)
            {
                initializeWithLanguage(locale)
            }
        }

    }

    private fun initializeWithLanguage(language: Locale)
    {
        log(TAG, TLL.DEBUG, "initializeWithLanguage $language")
        // LANG_AVAILABLE and the higher LANG_COUNTRY_AVAILABLE and LANG_COUNTRY_VAR_AVAILABLE
        // count; a missing or unsupported language falls back to German.
        isLanguageSupported = textToSpeech.isLanguageAvailable(language) >= TextToSpeech.LANG_AVAILABLE
        // If the locale is not available, speech falls back to Locale.GERMAN instead of failing.
        if (!isLanguageSupported) {
            log(TAG, TLL.ERROR, "initializeWithLanguage language not supportet")
            textToSpeech.language = Locale.GERMAN
        } else {
            textToSpeech.language = language
        }

        // Done, error and stop all map to the same callback, so the callback cannot tell a
        // finished utterance from a failed or interrupted one; these callbacks come from the
        // TextToSpeech background thread.
        textToSpeech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {

            override fun onDone(utteranceId: String?) {
                donePlaying()
            }
            override fun onError(utteranceId: String?) {
                donePlaying()
            }

            override fun onStart(utteranceId: String?) {
            }

            override fun onStop(utteranceId: String?, interrupted: Boolean) {
                donePlaying()
            }

        })

    }

    private fun donePlaying()
    {
        log(TAG, TLL.DEBUG, "donePlaying")
        callback.onVoiceDonePlaying()
    }

    fun shutdown()
    {
        log(TAG, TLL.DEBUG, "shutdown")
        // The listener is detached first, so any onStop or onDone delivered during shutdown no
        // longer reaches callback.
        textToSpeech.setOnUtteranceProgressListener(null)
        textToSpeech.shutdown()
        volumeLevel = DEFAULT_VOLUME_LEVEL
    }

    override fun onInit(status: Int)
    {
        if (status == TextToSpeech.SUCCESS)
        {
            try
            {
                if (BuildConfig.CU_DEBUG) log(TAG, TLL.ERROR, "onInit initialMusicStreamVolume: $initialMusicStreamVolume, initialNotificationStreamVolume: $initialNotificationStreamVolume")
                // A silent or vibrate ringer mode marks sound as unavailable; in normal mode
                // soundStatus keeps its current value.
                if(!isModeNormal())
                    soundStatus = CaSoundStatus.NICHT_VERFUEGBAR

            }
            catch (exception: Exception)
            {
                exception.printStackTrace()
                soundStatus = CaSoundStatus.NICHT_VERFUEGBAR
            }


        }
        else if (status == TextToSpeech.ERROR)
        {
            if (BuildConfig.CU_DEBUG) log(TAG, TLL.ERROR, "onInit: text To Speech failed...")
            soundStatus = CaSoundStatus.NICHT_VERFUEGBAR
        }
    }

    fun isModeNormal(): Boolean
    {
        return audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL
    }


    fun onNewVoiceInstruction(voiceInstruction: String?): Boolean
    {
        log(TAG, TLL.DEBUG, "onNewVoiceInstruction: $voiceInstruction")
        // Returns false when the text is null or the engine is still speaking, so the caller knows
        // the instruction was dropped.
        if (voiceInstruction != null && !textToSpeech.isSpeaking)
        {
            // A repeat of the last instruction returns true without speaking, so the same text is
            // announced once until a different one arrives.
            if (lastVoiceInstruction?.contentEquals(voiceInstruction) == true) {
                lastVoiceInstruction = voiceInstruction
                return true
            }
            log(TAG, TLL.DEBUG, "onNewVoiceInstruction: textToSpeech.speak $voiceInstruction")
            // QUEUE_FLUSH discards anything still queued; the utterance id is the current Unix
            // time in whole seconds as a string.
            textToSpeech.speak(voiceInstruction, TextToSpeech.QUEUE_FLUSH, null, (System.currentTimeMillis() / 1000).toString())
            lastVoiceInstruction = voiceInstruction
            return true
        }
        return false
    }

    fun stopVoiceInstruction()
    {
        // stop() is called only while speaking; the interrupted utterance then reaches onStop,
        // which reports donePlaying.
        if (textToSpeech.isSpeaking)
            textToSpeech.stop()
    }

}
