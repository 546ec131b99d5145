/*
 * Builds lists of language entries for pickers from two fixed code arrays: a full set, and a
 * shorter set used for source languages. Each list call sorts the chosen codes by the first letter
 * of their locale display name. It then turns each code into a name-and-code bean and drops any
 * code the device cannot name. The arrays are created once on first use and shared, but each call
 * returns a new list, so callers may change it freely.
 */
package com.cylerex.inner.overlay.lib.float_

import com.cylerex.inner.overlay.Log
import java.util.Locale

class LcLanguage {
    companion object {
        internal const val SP_NAME = "lc_sp_language"

        /**
         * Matches the first entry of supportLanguages.
         */
        const val DEFAULT_LANGUAGE_CODE = "en"

        /**
         * Matches the second entry of supportLanguages.
         */
        const val DEFAULT_SECOND_LANGUAGE_CODE = "af"

        /**
         * Appears in neither array; LcLanguageViewHolder shows a string resource for it when its
         * bean has no name.
         */
        const val AUTO_LANGUAGE_CODE = "auto"

        /**
         * Full code set behind languages(); it is built once on first access and shared by all
         * instances.
         */
        val supportLanguages by lazy {
            arrayOf(
                "en",
                "af",
                "sq",
                "am",
                "ar",
                "hy",
                "az",
                "eu",
                "be",
                "bn",
                "bs",
                "bg",
                "ca",
                "ceb",
                "zh",
                "co",
                "hr",
                "cs",
                "da",
                "nl",
                "eo",
                "et",
                "fi",
                "fr",
                "fy",
                "gl",
                "ka",
                "de",
                "el",
                "gu",
                "ht",
                "ha",
                "haw",
                "he",
                "hi",
                "hmn",
                "hu",
                "is",
                "ig",
                "id",
                "ga",
                "it",
                "ja",
                "jv",
                "kn",
                "kk",
                "km",
                "rw",
                "ko",
                "ku",
                "ky",
                "lo",
                "la",
                "lv",
                "lt",
                "lb",
                "mk",
                "mg",
                "ms",
                "ml",
                "mt",
                "mi",
                "mr",
                "mn",
                "my",
                "ne",
                "no",
                "ny",
                "or",
                "ps",
                "fa",
                "pl",
                "pt",
                "pa",
                "ro",
                "ru",
                "sm",
                "gd",
                "sr",
                "st",
                "sn",
                "sd",
                "si",
                "sk",
                "sl",
                "so",
                "es",
                "su",
                "sw",
                "sv",
                "tl",
                "tg",
                "ta",
                "tt",
                "te",
                "th",
                "tr",
                "tk",
                "uk",
                "ur",
                "ug",
                "uz",
                "vi",
                "cy",
                "xh",
                "yi",
                "yo",
                "zu",
                "om"
            )
        }

        /**
         * Shorter code set behind languagesFrom(), also built lazily and shared.
         */
        val fromSupportLanguages by lazy {
            arrayOf(
                "en",
                "af",
                "ca",
                "da",
                "nl",
                "fi",
                "fr",
                "de",
                "hu",
                "it",
                "no",
                "pl",
                "pt",
                "ro",
                "es",
                "sv",
                "tr",
                "sw",
                "sq",
                "hr",
                "cs",
                "et",
                "tl",
                "is",
                "id",
                "lv",
                "lt",
                "ms",
                "sr",
                "sk",
                "sl",
                "vi",
                "zh",
                "ar",
                "hy",
                "be",
                "bn",
                "bg",
                "el",
                "gu",
                "iw",
                "kn",
                "km",
                "lo",
                "mk",
                "ml",
                "ne",
                "fa",
                "pa",
                "ru",
                "ta",
                "te",
                "th",
                "uk",
                "yi"
            )
        }
    }

    /**
     * Sorts a copy of the codes, so the shared arrays keep their order, then adds one bean per
     * code the device can name. Display names come from the device's default display locale, so
     * both the order and the names follow the system language.
     */
    private fun defaultBean(languages: Array<String> = supportLanguages) =
        ArrayList<LcLanguageBean>().apply {
            // Orders codes by the first letter of their display name
            languages.sortedWith(Comparator { o1, o2 ->
                if (o1 == null) {
                    return@Comparator -1
                }
                if (o2 == null) {
                    return@Comparator 1
                }
                // Only the first character is compared, as a char difference, and the sort is
                // stable. In an English locale, af, sq, am and ar (Afrikaans, Albanian, Amharic,
                // Arabic) all tie on 'A' and keep their array order. They all come before en
                // (English), because 'A' - 'E' is negative.
                return@Comparator Locale.forLanguageTag(o1).displayName[0] -
                        Locale.forLanguageTag(o2).displayName[0]
            }).forEach {
                val name = name(it)
                // When a tag has no display name, the locale hands the code back unchanged, so a
                // name equal to the code marks it as unsupported. Such a code is logged instead of
                // shown.
                if (name.isNotEmpty() && name != it) {
                    add(LcLanguageBean(name, it))
                } else {
                    Log.errorMsg("The device no translate code:$it, name:$name")
                }
            }
        }

    /**
     * Returns an empty string if the lookup throws, which defaultBean treats as unsupported.
     */
    private fun name(it: String): String {
        return try {
            Locale.forLanguageTag(it).displayName
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Sorting and name lookup rerun on every call, so a change in system language shows up in the
     * next list.
     */
    fun languages(): ArrayList<LcLanguageBean> {
        return defaultBean()
    }

    /**
     * Same as languages(), but over fromSupportLanguages.
     */
    fun languagesFrom(): ArrayList<LcLanguageBean> {
        return defaultBean(fromSupportLanguages)
    }

}
