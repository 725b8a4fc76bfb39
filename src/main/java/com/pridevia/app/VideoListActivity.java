/*
 * Lists the app's recording files and keeps the list current while the screen is open. onCreate
 * builds the adapter, picks the directory, fills the list once and then starts a directory
 * observer. refreshFileList rescans, replaces the adapter's contents and toggles the empty
 * message. onDestroy stops the observer.
 */
package com.pridevia.app;

import android.os.Bundle;
import android.os.FileObserver;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import live.yidaobo.app.R;

public class VideoListActivity extends androidx.appcompat.app.AppCompatActivity {

    public static int SORT_MODE;

    public RecyclerView recyclerView;
    public VideoListAdapter adapter;
    public TextView emptyView;

    public File directory;
    public VideoDirObserver fileObserver;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        recyclerView = findViewById(R.id.recyclerViewRecordings);
        emptyView = findViewById(R.id.tvEmpty);
        findViewById(R.id.btnCloseVideoList).setOnClickListener(new com.google.android.material.datepicker.FinishActivityClickListener(5, this));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VideoListAdapter(this);
        recyclerView.setAdapter(adapter);

        directory = getExternalFilesDir(null);
        // Falls back to internal storage when external app storage is unavailable, so
        // refreshFileList always has a directory to scan.
        if (directory == null) directory = getFilesDir();

        // The first scan runs before the observer starts, so files already present show without
        // waiting for a change.
        refreshFileList();

        // 监听目录变化
        try {
            fileObserver = new VideoDirObserver(this, directory.getAbsolutePath());
            fileObserver.startWatching();
        } catch (Exception e) {
            Log.e("VideoListActivity", "Failed to start FileObserver", e);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        FileObserver observer = fileObserver;
        if (observer != null) {
            // Errors while stopping are swallowed so destroy is never interrupted.
            try {
                observer.stopWatching();
            } catch (Exception ignored) {
            }
        }
    }

    /** 扫描目录并刷新列表；无文件时显示空状态 TextView。 */
    public final void refreshFileList() {
        ArrayList<File> files = new ArrayList<>();
        File[] entries = directory.listFiles(new VideoFileFilter());
        // listFiles returns null on an I/O error or when the path is not a directory; the list
        // then stays empty and the empty view shows.
        if (entries != null) {
            Arrays.sort(entries, new i0.NewestFileFirstComparator(4));
            files.addAll(Arrays.asList(entries));
        }

        // The adapter's list is replaced in place and fully redrawn rather than diffed.
        adapter.videoFiles.clear();
        adapter.videoFiles.addAll(files);
        adapter.notifyDataSetChanged();

        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
