/*
 * Shows language beans in a RecyclerView with one selected row, which the view holder marks with
 * an icon. A tap on a different row moves the selection, rebinds every row and passes the new bean
 * to the click listener. update() swaps the list without resetting the selected index, so the same
 * index stays selected in the new data.
 */
package com.cylerex.inner.overlay.lib.float_

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.overlay.lib.R

/**
 * selectedPosition starts at 0, so the first row is marked until a tap or a constructor argument
 * says otherwise.
 */
class LcLanguageAdapter(
    private var list: List<LcLanguageBean?>? = null,
    private var clickListener: IItemClickListener? = null,
    private var selectedPosition: Int = 0
) : RecyclerView.Adapter<LcLanguageViewHolder?>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LcLanguageViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.ft_item_language, parent, false)
        return LcLanguageViewHolder(v)
    }

    override fun onBindViewHolder(holder: LcLanguageViewHolder, position: Int) {
        holder.init(itemData(position), selectedPosition == position)
        holder.itemView.setOnClickListener {
            // Reads adapterPosition at tap time rather than the position captured at bind time,
            // which can be stale. A tap on the current row does nothing, so the listener is not
            // called again for the same selection.
            if (selectedPosition != holder.adapterPosition) {
                selectedPosition = holder.adapterPosition
                cusNotifyDataSetChanged()
                clickListener?.onClick(itemData(selectedPosition))
            }
        }
    }

    private fun itemData(position: Int): LcLanguageBean? {
        // Out-of-range positions, including any position on an empty or null list, give null
        // instead of throwing.
        return if (position in 0 until itemCount) {
            list?.get(position)
        } else {
            null
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    fun update(languages: List<LcLanguageBean?>?) {
        list = languages
        cusNotifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun cusNotifyDataSetChanged() {
        notifyDataSetChanged()
    }

    /**
     * Null when the selected index has no bean, for example index 0 on an empty list.
     */
    fun getSelectedLanguageCode(): String? {
        val bean = itemData(selectedPosition)
        return bean?.code
    }

}
