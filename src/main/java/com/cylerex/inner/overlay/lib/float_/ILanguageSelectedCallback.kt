/*
 * Declares callbacks for reporting the chosen source and target language codes, separately or as a
 * pair, plus a hand-off that takes a Context.
 */
package com.cylerex.inner.overlay.lib.float_

import android.content.Context

interface ILanguageSelectedCallback {
    fun onSelectedFrom(fromLanguageCode: String)

    fun onSelectedTo(toLanguageCode: String)

    fun onSelected(fromLanguageCode: String, toLanguageCode: String)

    fun toHiTranslate(context: Context, fromLanguageCode: String?, toLanguageCode: String?)
}
