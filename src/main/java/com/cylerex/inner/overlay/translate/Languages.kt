/*
 * Two sources of languages: the last chosen pair, kept in the preference file named by
 * LcLanguage.SP_NAME, and the current pair from GlobalTranslateApi with fixed fallbacks.
 */
package com.cylerex.inner.overlay.translate

import android.content.Context
import android.content.SharedPreferences
import com.cylerex.inner.overlay.AppContextProvider
import com.cylerex.inner.overlay.lib.float_.LcLanguage
import com.cylerex.open.global.GlobalTranslateApi

private const val KEY_LAST_FROM_LANGUAGE = "last_from_language"

private const val KEY_LAST_TARGET_LANGUAGE = "last_target_language"

/**
 * Null until AppContextProvider has started, so nothing is read or kept before that.
 */
private fun languagePreferences(): SharedPreferences? =
    AppContextProvider.appContext?.getSharedPreferences(LcLanguage.SP_NAME, Context.MODE_PRIVATE)

/**
 * Null both before AppContextProvider has started and when nothing was stored.
 */
fun lastFromLanguage(): String? = languagePreferences()?.getString(KEY_LAST_FROM_LANGUAGE, null)

fun lastTargetLanguage(): String? = languagePreferences()?.getString(KEY_LAST_TARGET_LANGUAGE, null)

fun setLastFromLanguage(language: String) {
    // Dropped without error when no context is known; apply writes to disk in the background.
    languagePreferences()?.edit()?.putString(KEY_LAST_FROM_LANGUAGE, language)?.apply()
}

fun setLastTargetLanguage(language: String) {
    languagePreferences()?.edit()?.putString(KEY_LAST_TARGET_LANGUAGE, language)?.apply()
}

/**
 * Falls back to AUTO_LANGUAGE_CODE whenever the API has no source language.
 */
fun multiFromLanguage(): String =
    GlobalTranslateApi.getSourceLanguage() ?: LcLanguage.AUTO_LANGUAGE_CODE

fun multiTargetLanguage(): String =
    GlobalTranslateApi.getTargetLanguage() ?: LcLanguage.DEFAULT_LANGUAGE_CODE

fun partTranslateSourceLanguage(): String =
    GlobalTranslateApi.getPartTranslateSourceLanguage() ?: LcLanguage.AUTO_LANGUAGE_CODE
