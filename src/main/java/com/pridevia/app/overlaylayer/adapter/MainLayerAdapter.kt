/*
 * Shows the overlay layers as a list, followed by an "add" row while the layer count is below
 * maxCount. Both kinds of row use one layout; onBindViewHolder decides the kind through getType
 * and shows or hides parts of the row to match. Layer rows pick a name and preview icon from the
 * config's concrete type and forward setting, delete and modify taps to onActionClickListener. The
 * caller sets datas and maxCount and must notify the adapter itself, since these properties do not
 * trigger a redraw.
 */
package com.pridevia.app.overlaylayer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.pridevia.app.overlaylayer.config.CustomerTitleConfig
import com.pridevia.app.overlaylayer.config.ImageLayerConfig
import com.pridevia.app.overlaylayer.config.LayerConfig
import com.pridevia.app.overlaylayer.config.ScoreConfig
import com.pridevia.app.overlaylayer.config.ScoreType
import com.pridevia.app.overlaylayer.config.TextLayerConfig
import live.yidaobo.app.R

/**
 * 覆盖层主列表 Adapter。未达上限时末尾一项为"添加"按钮，前面为各图层。
 * [onActionClickListener] 回传设置/删除/修改/点击事件。
 */
class MainLayerAdapter : RecyclerView.Adapter<MainLayerAdapter.LayerViewHolder>() {

    companion object {
        const val TYPE_NORMAL = 0
        const val TYPE_ADD = 1
    }

    /**
     * A null list is treated as empty, which leaves only the add row.
     */
    var datas: List<LayerConfig>? = null
    var onActionClickListener: OnActionClickListener? = null
    var isLandSpace: Boolean = false
    /**
     * The default has no practical limit, so the add row stays visible.
     */
    var maxCount: Int = Int.MAX_VALUE

    private fun getRealCount(): Int = datas?.size ?: 0

    /**
     * Example: 3 layers with maxCount 5 gives 4 rows, the last being the add row; 5 layers with
     * maxCount 5 gives 5 rows and no add row.
     */
    override fun getItemCount() =
        if (getRealCount() < maxCount) getRealCount() + 1 else getRealCount()

    /**
     * Only the last row can be the add row, and only while the limit is not reached.
     */
    fun getType(position: Int): Int =
        if (position == itemCount - 1 && getRealCount() < maxCount) TYPE_ADD else TYPE_NORMAL

    override fun onBindViewHolder(holder: LayerViewHolder, position: Int) {
        val list = datas
        // Stays null for the add row, because its position equals the layer count.
        val item =
            if (list != null && position < getRealCount()) list[position] else null
        if (getType(position) == TYPE_ADD) {
            holder.groupMaterial.visibility = View.GONE
            holder.ivFrame.visibility = View.GONE
            holder.ivModify.visibility = View.GONE
            holder.ivAdd.visibility = View.VISIBLE
        } else {
            holder.groupMaterial.visibility = View.VISIBLE
            holder.ivAdd.visibility = View.GONE
            holder.ivFrame.visibility =
                if (item?.display == true) View.VISIBLE else View.GONE
            holder.tvName.text = displayName(item)
            holder.ivPreview.setImageResource(previewIcon(item))
            // 只有比分图层显示修改按钮
            holder.ivModify.visibility =
                if (item is ScoreConfig) View.VISIBLE else View.GONE
            // Listeners read absoluteAdapterPosition at tap time instead of the bound position, so
            // they report the row's current place.
            holder.ivSetting.setOnClickListener {
                onActionClickListener?.onSettingClick(item, holder.absoluteAdapterPosition)
            }
            holder.ivDelete.setOnClickListener {
                onActionClickListener?.onDeleteClick(item, holder.absoluteAdapterPosition)
            }
            holder.ivModify.setOnClickListener {
                onActionClickListener?.onModifyClick(item, holder.absoluteAdapterPosition)
            }
        }
        // Set for both kinds of row; the listener gets only a position, so a position equal to the
        // layer count means the add row was tapped.
        holder.itemView.setOnClickListener {
            onActionClickListener?.onItemClick(holder.absoluteAdapterPosition)
        }
    }

    /**
     * A single layout serves both row kinds; getItemViewType is not overridden, so the kind is
     * applied during binding.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayerViewHolder =
        LayerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_overlay_layer, parent, false)
        )

    /**
     * Layer arguments are nullable because the item is looked up by position and can be absent.
     */
    interface OnActionClickListener {
        fun onSettingClick(item: LayerConfig?, position: Int)
        fun onDeleteClick(item: LayerConfig?, position: Int)
        fun onModifyClick(item: LayerConfig?, position: Int)
        fun onItemClick(position: Int)
    }

    class LayerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDefault: TextView = itemView.findViewById(R.id.ol_tv_default)
        val ivAdd: ImageView = itemView.findViewById(R.id.ol_iv_add)
        val ivPreview: ImageView = itemView.findViewById(R.id.ol_iv_preview)
        val ivSetting: ImageView = itemView.findViewById(R.id.ol_iv_setting)
        val ivDelete: ImageView = itemView.findViewById(R.id.ol_iv_delete)
        val ivModify: ImageView = itemView.findViewById(R.id.ol_iv_modify)
        val tvName: TextView = itemView.findViewById(R.id.ol_tv_name)
        val ivFrame: ImageView = itemView.findViewById(R.id.ol_iv_frame)
        val groupMaterial: Group = itemView.findViewById(R.id.ol_group_material)
    }

// ---------- 展示用名称/图标 ----------

    private fun displayName(config: LayerConfig?): String = when (config) {
        is TextLayerConfig -> if (config.textFormat.isEmpty()) "文字" else "时间"
        is ScoreConfig -> if (config.type == ScoreType.TYPE_COUNT) "计数" else "计分"
        is CustomerTitleConfig -> "自定义标题"
        is ImageLayerConfig -> "图片"
        else -> "图层"
    }

    /**
     * Text layers use the same icon whether or not textFormat is empty; score and custom title
     * layers share the generic layers icon.
     */
    private fun previewIcon(config: LayerConfig?): Int = when (config) {
        is TextLayerConfig -> if (config.textFormat.isEmpty()) R.drawable.ic_more_vert_black_24dp else R.drawable.ic_more_vert_black_24dp
        is ScoreConfig -> R.drawable.ic_layers_black_24dp
        is CustomerTitleConfig -> R.drawable.ic_layers_black_24dp
        is ImageLayerConfig -> R.drawable.ic_image_48dp
        else -> R.drawable.ic_layers_black_24dp
    }
}
