/*
 * A dialog that lists every LayerType by label and, on a tap, opens that type's editor Activity
 * from the host Activity. The tap closes the dialog first, then starts the editor for a result,
 * passing the orientation flag given at construction. The host tells results apart by the request
 * code each LayerType carries.
 */
package com.pridevia.app.overlaylayer.adapter

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import overlay.LayerType
import live.yidaobo.app.R

/**
 * 图层类型选择弹窗——每个 [LayerType] 一行，点击后启动对应编辑器 Activity，
 * 由 LayerType.requestCode 区分结果。
 */
class LayerChooseDialog(
    private val hostActivity: Activity,
    private val isLandSpace: Boolean
) : Dialog(hostActivity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_choose_overlay_layer)
        // Width is four fifths of the screen width, e.g. 1080 px gives 864 px; height follows the
        // content.
        window?.setLayout(
            context.resources.displayMetrics.widthPixels * 4 / 5,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val rv = findViewById<RecyclerView>(R.id.ol_rv_choose)
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = ChooseAdapter { type -> launchEditor(type) }
        findViewById<View>(R.id.ol_choose_close).setOnClickListener { dismiss() }
    }

    /**
     * The editor is started from hostActivity, not the dialog, so its result arrives in that
     * Activity's onActivityResult with type.requestCode.
     */
    private fun launchEditor(type: LayerType) {
        dismiss()
        val intent = Intent(hostActivity, type.editorClass)
        // Forwards the orientation chosen when the dialog was created, under EXTRA_IS_LANDSPACE.
        intent.putExtra(EXTRA_IS_LANDSPACE, isLandSpace)
        hostActivity.startActivityForResult(intent, type.requestCode)
    }

    class ChooseAdapter(val onClick: (LayerType) -> Unit) :
        RecyclerView.Adapter<ChooseAdapter.VH>() {
        /**
         * Rows follow the declaration order of the LayerType enum, one row per constant.
         */
        private val items = LayerType.values().toList()
        override fun getItemCount(): Int = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_overlay_layer_choose, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val type = items[position]
            holder.name.text = type.label
            holder.itemView.setOnClickListener { onClick(type) }
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.ol_choose_item_icon)
            val name: TextView = v.findViewById(R.id.ol_choose_item_name)
        }
    }

    companion object {
        const val EXTRA_LAYER_CONFIG = "data"
        /**
         * Key under which launchEditor passes the isLandSpace flag to the editor Activity.
         */
        const val EXTRA_IS_LANDSPACE = "isLandSpace"
    }
}
