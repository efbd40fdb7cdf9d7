/*
 * Owns one shared TextToSpeech engine behind a lock. init creates it only when none exists, and
 * release shuts it down and clears the reference, so a later init builds a new engine.
 */
package com.jaltatix.linlinju

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log

/**
 * The app's one TextToSpeech, made on the first init and shut down by release.
 */
class TTS private constructor() {
    private var textToSpeech: TextToSpeech? = null

    // Makes the TextToSpeech once; later calls (onResume calls this every time) keep it.
    @Synchronized
    fun init(context: Context) {
        if (textToSpeech != null) return
        // The application context is used so that the engine does not hold an Activity. The
        // listener only logs the status, so a failed start shows only in the log, and the field
        // stays set.
        textToSpeech = TextToSpeech(context.applicationContext) { status ->
            Log.d("TTS", "init status:$status")
        }
    }

    @Synchronized
    fun release() {
        // Clearing the field after shutdown is what allows the next init to create a fresh engine
        // instead of keeping the dead one.
        textToSpeech?.shutdown()
        textToSpeech = null
    }

    companion object {
        private val instance = TTS()

        fun getInstance(): TTS = instance
    }
}
