/*
 * Binds one language row: a name label and an icon that shows whether the row is selected.
 */
package com.cylerex.inner.overlay.lib.float_

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.inner.overlay.Log
import com.cylerex.overlay.lib.R
import java.util.Locale

class LcLanguageViewHolder(item: View) : RecyclerView.ViewHolder(item) {

    /**
     * Both views are looked up once per holder; if the layout lacks an id, the ?. calls below skip
     * that view.
     */
    private val mNameTv: TextView? = itemView.findViewById<TextView>(R.id.lc_language_name)
    private val mIcon: ImageView? = itemView.findViewById<ImageView>(R.id.lc_language_icon)

    fun init(itemData: LcLanguageBean?, isSelected: Boolean) {
        // A null bean or null code returns before either view is set, so the row keeps whatever it
        // showed before.
        itemData ?: return
        val code = itemData.code ?: return
        // The auto entry prefers its own name and falls back to a string resource when that name
        // is null or empty.
        if (code == LcLanguage.AUTO_LANGUAGE_CODE) {
            if (itemData.name.isNullOrEmpty()) {
                mNameTv?.setText(R.string.ft_auto_language)
            } else {
                mNameTv?.text = itemData.name
            }
        } else {
            // The locale lookup runs only when name is null, so an empty name is shown as it is.
            mNameTv?.text = itemData.name ?: name(code, itemData.name)
        }
        if (isSelected) {
            mIcon?.setImageResource(R.drawable.ft_language_selected)
        } else {
            mIcon?.setImageResource(R.drawable.ft_language_normal)
        }
    }

    /**
     * Logs a warning, then returns the locale display name for code. If that throws, it returns
     * name instead, or an empty string when name is null.
     */
    private fun name(code: String, name: String?): String {
        Log.warnMsg("The device no translate code:$code, name:$name")
        try {
            return Locale.forLanguageTag(code).displayName
        } catch (e: Exception) {
            e.printStackTrace()
            Log.errorMsg("name, code:$code, name:$name")
        }
        return name ?: ""
    }

}
