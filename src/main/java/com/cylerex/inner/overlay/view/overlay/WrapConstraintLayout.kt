/*
 * Extends ConstraintLayout so that every dispatched key event is first offered to an optional
 * listener; if the listener returns true, the event is consumed and normal dispatch to the
 * children is skipped.
 */
package com.cylerex.inner.overlay.view.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.cylerex.inner.overlay.Log

class WrapConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var onKeyCustomListener: View.OnKeyListener? = null

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        Log.v("SkyCar", "dispatchKeyEvent:" + event?.keyCode)
        onKeyCustomListener?.let {
            // A null event is passed through with key code -1.
            if (it.onKey(this, event?.keyCode ?: -1, event)) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }


}
