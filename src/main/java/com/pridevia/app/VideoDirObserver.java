/*
 * Watches one directory for files created or deleted and, on each event, posts a
 * SharedDispatchTask to the activity's UI thread.
 */
package com.pridevia.app;

import android.os.FileObserver;

public final class VideoDirObserver extends FileObserver {
    public static final int NO_EVENT;
    public final VideoListActivity activity;

    static {
        NO_EVENT = 0;
    }

    public VideoDirObserver(VideoListActivity activity, String path) {
        // 256 and 512 are FileObserver.CREATE and DELETE, so edits and moves are not reported.
        super(path, 256 | 512);
        this.activity = activity;
    }

    @Override
    public final void onEvent(int event, String path) {
        // onEvent runs on the observer's own thread, so the work is posted to the UI thread.
        androidx.activity.SharedDispatchTask rebuild = new androidx.activity.SharedDispatchTask(21, this);
        activity.runOnUiThread(rebuild);
    }
}
