/*
 * Holds one language's display name and code; either may be null.
 */
package com.cylerex.inner.overlay.lib.float_

data class LcLanguageBean(val name: String?, val code: String?)
