package com.cylerex.inner.overlay.view.overlay

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.widget.FrameLayout
import android.widget.TextView
import java.util.Locale

/**
 * An overlay that shows a translation; subclasses add what happens with it.
 */
open class SimpleOverlayView(context: Context) : FrameLayout(context) {

    protected val textSpeech: TextSpeech by lazy { TextSpeech(context) }

    open fun postTranslate(translation: String, targetLanguageTag: String, tvTranslation: TextView) {
        tvTranslation.text = translation
    }

    open fun removeContentView() {
        removeAllViews()
    }
}

/**
 * The few calls of TextToSpeech that the overlays make.
 */
class TextSpeech(context: Context) {

    private val textToSpeech = TextToSpeech(context.applicationContext, null)

    val isSpeaking: Boolean
        get() = textToSpeech.isSpeaking

    fun stopSpeak() {
        textToSpeech.stop()
    }

    fun isLanguageAvailable(locale: Locale): Boolean {
        return textToSpeech.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE
    }

    fun setOnUtteranceProgressListener(listener: UtteranceProgressListener?) {
        textToSpeech.setOnUtteranceProgressListener(listener)
    }

    /**
     * True when the text was queued to be spoken.
     */
    fun speak(text: String, locale: Locale): Boolean {
        textToSpeech.language = locale
        return textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, text.hashCode().toString()) ==
                TextToSpeech.SUCCESS
    }
}
