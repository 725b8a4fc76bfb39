/*
 * Row holder for VideoListAdapter. Its four view fields start null and are filled by
 * onCreateViewHolder right after construction, before any bind.
 */
package com.pridevia.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class VideoViewHolder extends RecyclerView.ViewHolder {
    public ImageView deleteButton;
    public TextView dateText;
    public TextView nameText;
    public TextView sizeText;

    public VideoViewHolder(View itemView) {
        super(itemView);
    }
}
