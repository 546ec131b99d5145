// Stand-in for the translation client in com.hiservice.translate, which no registry
// here serves; no served package translates either. Instead each text comes back marked with
// the target language code ("[fr] Hello"), one answer per text asked.
package com.hiservice.translate

import com.hiservice.core.HaveFun

class TranslateTexts(val texts: Array<String>)

class TranslateResult(val isSuccess: Boolean, val result: TranslateTexts?)

/**
 * "Translates" [texts] into [to] by prefixing each with "[to] ". [from] is not needed for that
 * and is ignored. Fails (isSuccess false, result null) when [to] is blank.
 */
fun HaveFun.multiTranslate(from: String, to: String, texts: Array<String>): TranslateResult {
    if (to.isBlank()) return TranslateResult(false, null)
    return TranslateResult(true, TranslateTexts(Array(texts.size) { "[$to] ${texts[it]}" }))
}
