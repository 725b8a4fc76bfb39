/*
 * Shows a list of ScoreConfig templates as cards with a name and preview image, and marks one
 * selected position with a green border. submitList replaces both the list and the selection, then
 * redraws every row. setSelected moves the highlight and redraws only the old and new rows. A
 * click on a row first moves the highlight, then passes the item and its position to onItemClick.
 */
package com.pridevia.app.overlaylayer.adapter

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pridevia.app.overlaylayer.config.ScoreConfig
import live.yidaobo.app.R

/**
 * 模板列表适配器
 */
internal class ScoreTemplateAdapter : RecyclerView.Adapter<ScoreTemplateAdapter.VH>() {

    private var templates: List<ScoreConfig> = emptyList()
    /**
     * Starts at 0, so after submitList with the default argument the first card is highlighted; no
     * range check is made against the list size.
     */
    private var selectedPosition: Int = 0

    /**
     * 回调 (config, position)
     */
    var onItemClick: ((ScoreConfig, Int) -> Unit)? = null

    fun submitList(list: List<ScoreConfig>, selectedPosition: Int = 0) {
        templates = list
        this.selectedPosition = selectedPosition
        notifyDataSetChanged()
    }

    /** 更新选中项并刷新相关条目 */
    fun setSelected(selectedPosition: Int) {
        val old = this.selectedPosition
        this.selectedPosition = selectedPosition
        // Nothing is redrawn when the position is unchanged; moving from 2 to 5 rebinds only rows
        // 2 and 5, which clears one border and draws the other.
        if (old != selectedPosition) {
            notifyItemChanged(old)
            notifyItemChanged(selectedPosition)
        }
    }

    override fun getItemCount(): Int = templates.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_score_template, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = templates[position]
        holder.name.text = item.name
        holder.icon.setImageResource(item.previewImageResourceId)

        val selected = position == selectedPosition
        // A fresh drawable is built on each bind with a 4dp corner and a 2dp stroke, so at density
        // 3.0 that is a 12px corner and a 6px stroke. Both states use the same fill, and a stroke
        // width of 0 removes the border on unselected cards.
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 4 * holder.itemView.resources.displayMetrics.density
            val strokePx = (2 * holder.itemView.resources.displayMetrics.density).toInt()
            if (selected) {
                setColor(0xFFF0F0F0.toInt())
                setStroke(strokePx, 0xFF00CC00.toInt())
            } else {
                setColor(0xFFF0F0F0.toInt())
                setStroke(0, 0x00000000)
            }
        }
        holder.frame.background = bg

        // The listener uses the position and item captured in this bind call.
        holder.itemView.setOnClickListener {
            setSelected(position)
            onItemClick?.invoke(item, position)
        }
    }

    internal class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val frame: FrameLayout = itemView.findViewById(R.id.ol_template_frame)
        val icon: ImageView = itemView.findViewById(R.id.ol_template_icon)
        val name: TextView = itemView.findViewById(R.id.ol_template_name)
    }
}
