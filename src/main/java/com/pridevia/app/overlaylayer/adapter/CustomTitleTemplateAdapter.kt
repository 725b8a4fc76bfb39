/*
 * Shows a grid or list of custom title templates as images and draws a frame over the one
 * currently selected. The caller fills it with submitList, which also sets the selected index, and
 * listens through onItemClick. A tap reports the item, then moves the selection to it and redraws
 * every row.
 */
package com.pridevia.app.overlaylayer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.pridevia.app.overlaylayer.config.CustomerTitleConfig
import live.yidaobo.app.R

/**
 * 自定义标题模板列表 Adapter
 * [onItemClick] 点击时回调选中模板信息与位置。
 */
class CustomTitleTemplateAdapter : RecyclerView.Adapter<CustomTitleTemplateAdapter.VH>() {

    /**
     * Receives the tapped template and its adapter position; null means taps only change the
     * selection.
     */
    var onItemClick: ((CustomerTitleConfig, Int) -> Unit)? = null

    private var templates: List<CustomerTitleConfig> = emptyList()
    /**
     * Not range-checked; if it falls outside the list, no row shows the frame.
     */
    private var selectedPosition: Int = 0

    fun submitList(list: List<CustomerTitleConfig>, selectedPosition: Int = 0) {
        templates = list
        this.selectedPosition = selectedPosition
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_custom_title_template, parent, false)
        return VH(view)
    }

    override fun getItemCount(): Int = templates.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = templates[position]
        holder.image.setImageResource(item.localValueId)
        // 根据选中状态控制边框显示
        holder.frame.visibility = if (position == selectedPosition) View.VISIBLE else View.GONE
        // The callback runs before selectedPosition changes, so during it the adapter still holds
        // the old selection; notifyDataSetChanged then rebinds all rows to move the frame.
        holder.itemView.setOnClickListener {
            onItemClick?.invoke(item, position)
            selectedPosition = position
            notifyDataSetChanged()
        }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.ol_ct_tpl_image)
        val frame: ImageView = itemView.findViewById(R.id.ol_ct_tpl_frame)
    }
}
