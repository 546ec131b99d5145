/*
 * Checks that SpeechOverlayView speaks a translation through TextToSpeech, colours the range that
 * the engine reports as spoken inside the translation TextView, and shows a playback error toast
 * when the language cannot be played.
 */
package com.cylerex

import android.app.Activity
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.view.overlay.SpeechOverlayView
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SpeechOverlayViewTest {

    @Test
    fun speaksTheTranslationHighlightsTheSpokenRangeAndToastsWhenItCannotPlay() {
        val app = startHost()
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val overlay = SpeechOverlayView(screen)
        val translation = TextView(screen)
        overlay.addView(translation)
        screen.setContentView(overlay)
        // Only French is made available to the shadow engine, so the later "ja" request has no
        // voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        overlay.postTranslate("Bonjour le monde", "fr", translation)
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("Bonjour le monde", speech.lastSpokenText)

        // Robolectric plays the whole utterance at once; the range callback comes from the engine.
        shadowOf(Looper.getMainLooper()).idle()
        // Characters 8 to 10 of "Bonjour le monde" are "le"; the overlay is expected to mark just
        // that range with a single ForegroundColorSpan in the highlight colour.
        speech.utteranceProgressListener.onRangeStart("id", 8, 10, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val spoken = translation.text as Spanned
        val span = spoken.getSpans(0, spoken.length, ForegroundColorSpan::class.java).single()
        assertEquals(8 to 10, spoken.getSpanStart(span) to spoken.getSpanEnd(span))
        assertEquals(app.getColor(R.color.gt_speech_highlight_color), span.foregroundColor)

        overlay.postTranslate("Konnichiwa", "ja", translation)
        assertEquals(app.getString(R.string.gt_playback_error), ShadowToast.getTextOfLatestToast())
        // The text is still set, as plain text, even though it could not be played.
        assertEquals("Konnichiwa", translation.text.toString())
    }
}
