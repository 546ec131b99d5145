/*
 * Receives the bean of a newly tapped row, or null when the tapped position is out of range.
 */
package com.cylerex.inner.overlay.lib.float_

interface IItemClickListener {
    fun onClick(item: LcLanguageBean?)
}
