/*
 * Shows a translation in an overlay and reads it aloud with a text-to-speech helper, colouring
 * each word as it is spoken. postTranslate lets the parent handle the text first, then applies the
 * speech colour and stops any utterance in progress. It speaks only if the target language is
 * available, and shows a playback error toast otherwise. A new listener built for each call
 * receives progress callbacks off the main thread and posts span updates to the TextView,
 * restoring plain text when speech ends. removeContentView detaches the listener before stopping
 * speech, so no late callback updates the removed view.
 */
package com.cylerex.inner.overlay.view.overlay

import android.content.Context
import android.speech.tts.UtteranceProgressListener
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import android.widget.Toast
import com.cylerex.inner.overlay.R
import java.util.Locale

class SpeechOverlayView(context: Context) : SimpleOverlayView(context) {

    override fun postTranslate(
        translation: String,//文本翻译目标
        targetLanguageTag: String,//语言tag
        tvTranslation: TextView
    ) {
        super.postTranslate(translation, targetLanguageTag, tvTranslation)
        tvTranslation.setTextColor(
            context.resources
                .getColor(R.color.gt_color_floating_translation_speech_default)
        )
        // Setting plain text clears any highlight span left by an earlier utterance.
        tvTranslation.text = translation
        // The old utterance is stopped before a new listener is installed, so the new text is not
        // queued behind or spoken over the old one.
        if (textSpeech.isSpeaking) {
            textSpeech.stopSpeak()
        }
        // The tag is parsed as BCP 47, so "zh-CN" gives Chinese (China); the availability check
        // alone decides whether anything is spoken.
        val locale = Locale.forLanguageTag(targetLanguageTag)
        if (textSpeech.isLanguageAvailable(locale)) {
            // Each call gets a listener bound to this text and view, so range offsets always index
            // into the string actually being spoken.
            textSpeech.setOnUtteranceProgressListener(
                OnUtteranceProgressListener(
                    context,
                    tvTranslation,
                    translation
                )
            )
            val suc = textSpeech.speak(translation, locale)
            // A false result means the speak request was rejected, which is reported with the same
            // toast as an unsupported language.
            if (!suc)
                Toast.makeText(
                    context.applicationContext,
                    R.string.gt_playback_error,
                    Toast.LENGTH_SHORT
                ).show()
        } else {
            Toast.makeText(
                context.applicationContext,
                R.string.gt_playback_error,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun removeContentView() {
        super.removeContentView()
        textSpeech.setOnUtteranceProgressListener(null)
        if (textSpeech.isSpeaking) {
            textSpeech.stopSpeak()
        }
    }

    private class OnUtteranceProgressListener(
        private val context: Context,
        private val textView: TextView,
        private val translation: String
    ) : UtteranceProgressListener() {

        /**
         * The colour is resolved once, and one span object is reused; because each range builds a
         * fresh SpannableString, only the current range is ever coloured.
         */
        val highlightColor: Int = context.resources.getColor(R.color.gt_speech_highlight_color)

        val foregroundColorSpan: ForegroundColorSpan =
            ForegroundColorSpan(highlightColor)

        override fun onStart(utteranceId: String?) {
            System.out.println("UtteranceProgress#utteranceId=$utteranceId  onStart")
        }

        override fun onDone(utteranceId: String?) {
            System.out.println("UtteranceProgress#utteranceId=$utteranceId  onDone")
            // Callbacks arrive off the main thread, so the reset to unstyled text is posted to the
            // view.
            textView.post { textView.text = translation }
        }

        override fun onError(utteranceId: String?) {
            System.out.println("UtteranceProgress#utteranceId=$utteranceId  onError")
        }

        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
            super.onRangeStart(utteranceId, start, end, frame)
            try {
                textView.post {
                    val translationSpan = SpannableString.valueOf(translation)
                    // start and end are character offsets into the translation; for "Hello world",
                    // start=6 and end=11 colour "world".
                    translationSpan.setSpan(
                        foregroundColorSpan,
                        start,
                        end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    textView.text = translationSpan
                }
                System.out.println("UtteranceProgress#onRangeStart#start=$start  end=$end  frame=$frame")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}
