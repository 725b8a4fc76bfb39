/*
 * RecyclerView adapter that shows one row per File in videoFiles, with the file's name, a
 * human-readable size and its modification time. Each bind connects the row and its delete button
 * to VideoItemClickListener. The list starts empty and this class never changes it; getItemCount
 * reads its size at the time of the call.
 */
package com.pridevia.app;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import live.yidaobo.app.R;

public final class VideoListAdapter extends RecyclerView.Adapter {

    /**
     * Holds File objects; onBindViewHolder casts each element to File.
     */
    public final ArrayList videoFiles;
    public final VideoListActivity activity;

    public VideoListAdapter(VideoListActivity activity) {
        super();
        this.videoFiles = new ArrayList();
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return this.videoFiles.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        VideoViewHolder videoViewHolder = (VideoViewHolder) viewHolder;
        File file = (File) this.videoFiles.get(position);

        videoViewHolder.nameText.setText(file.getName());

        long fileSize = file.length();
        // Uses 1024-based thresholds with one decimal place: 800 bytes shows as "800 B", 1536 as
        // "1.5 KB" and 5242880 as "5.0 MB". String.format uses the default locale, so the decimal
        // separator can be a comma.
        String formatted = fileSize < 1024 ? fileSize + " B" :
                fileSize < 1024 * 1024 ? String.format("%.1f KB", fileSize / 1024.0) :
                        fileSize < 1024 * 1024 * 1024 ? String.format("%.1f MB", fileSize / (1024.0 * 1024)) :
                                String.format("%.1f GB", fileSize / (1024.0 * 1024 * 1024));
        videoViewHolder.sizeText.setText(formatted);

        // lastModified is in milliseconds and returns 0 for a missing file, which formats as the
        // epoch in local time.
        CharSequence date = DateFormat.format("yyyy-MM-dd HH:mm", file.lastModified());
        videoViewHolder.dateText.setText(date);

        // New listeners are created on each bind, so a recycled holder acts on the file it
        // currently shows.
        videoViewHolder.itemView.setOnClickListener(new VideoItemClickListener(this, file, 0));
        videoViewHolder.deleteButton.setOnClickListener(new VideoItemClickListener(this, file, 1));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View inflate = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_video_recording, viewGroup, false);

        VideoViewHolder videoViewHolder = new VideoViewHolder(inflate);

        // Child views are looked up once per holder here and cached, so binding does no
        // findViewById.
        videoViewHolder.nameText = (TextView) inflate.findViewById(R.id.tvVideoName);
        videoViewHolder.sizeText = (TextView) inflate.findViewById(R.id.tvVideoSize);
        videoViewHolder.dateText = (TextView) inflate.findViewById(R.id.tvVideoDate);
        videoViewHolder.deleteButton = (ImageView) inflate.findViewById(R.id.btnDeleteVideo);
        return videoViewHolder;
    }
}
