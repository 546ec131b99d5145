package com.cylerex.open.global

import androidx.annotation.Keep

/**
 * Implemented by the host app to hear the codes of [GlobalTranslateApi], such as
 * [GlobalTranslateApi.FLAT_CODE_TRANSLATE_DONE].
 */
@Keep
interface ICallback {
    fun callback(code: Int, message: String?)
}
