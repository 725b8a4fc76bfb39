/*
 * Click handler for a row of the recordings list: index 0 opens the file in a video player, and
 * any other index deletes it. Playing first tries a FileProvider content URI with a read grant. If
 * that throws, it retries with a plain file URI, and if that also fails a toast asks the user to
 * install a player. Deleting refreshes the activity's list only on success and shows a toast in
 * both outcomes.
 */
package com.pridevia.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public final class VideoItemClickListener implements View.OnClickListener {
    public final int index;
    public final VideoListAdapter adapter;
    public final File file;

    public VideoItemClickListener(VideoListAdapter videoListAdapter, File file, int index) {
        this.index = index;
        this.adapter = videoListAdapter;
        this.file = file;
    }

    @Override
    public void onClick(View view) {
        int i = this.index;
        File file = this.file;
        VideoListAdapter videoListAdapter = this.adapter;
        switch (i) {
            case 0:
                videoListAdapter.getClass();
                Context context = videoListAdapter.activity;
                context.getClass();
                try {
                    // The authority is the package name plus ".fileProvider". If no provider with
                    // that authority is declared, or the file lies outside its paths,
                    // getUriForFile throws IllegalArgumentException and the fallback runs.
                    Uri uriForFile = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(uriForFile, "video/mp4");
                    // The read grant lets the receiving player open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                    return;
                } catch (Exception e) {
                    // The fallback catches any exception from the first attempt, including
                    // ActivityNotFoundException when no installed app handles the intent.
                    try {
                        Intent fallbackIntent = new Intent("android.intent.action.VIEW");
                        fallbackIntent.setDataAndType(Uri.fromFile(file), "video/mp4");
                        fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(fallbackIntent);
                        return;
                    } catch (Exception fallbackError) {
                        Toast.makeText(context, "无法播放视频，请安装视频播放器", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            default:
                videoListAdapter.getClass();
                VideoListActivity videoListActivity = videoListAdapter.activity;
                videoListActivity.getClass();
                // File.delete reports failure by returning false rather than throwing, so both
                // outcomes are handled here.
                if (file.delete()) {
                    // The list is refreshed only after a successful delete, so a file that failed
                    // to delete stays listed.
                    videoListActivity.refreshFileList();
                    Toast.makeText(videoListActivity, "已删除", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Toast.makeText(videoListActivity, "删除失败", Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
