/*
 * Builds VideoListActivity over an external files folder seeded with two .mp4 files and one text
 * file, then drives the first row through playing, deleting and an observer-driven refresh. After
 * each step it checks the adapter count, the row text, the empty view or the started intent. The
 * RecyclerView must be measured and laid out first, because view holders exist only for laid-out
 * children.
 */
package com.pridevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.FileObserver;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

    /**
     * Writes size zero bytes so the file exists with a known length, then sets its modification
     * time, which the activity's newest-first order is checked against.
     */
    private static File write(File dir, String name, int size, long modified) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void listsPlaysDeletesAndRefreshes() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Times are 1,000,000 for old.mp4, 2,000,000 for new.mp4 and 3,000,000 for notes.txt. The
        // newest file is not a video, so row 0 reading new.mp4 proves both the filter and the
        // order.
        write(dir, "old.mp4", 10, 1_000_000L);
        File newer = write(dir, "new.mp4", 1536, 2_000_000L);
        write(dir, "notes.txt", 5, 3_000_000L);

        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        RecyclerView list = activity.recyclerView;
        // findViewHolderForAdapterPosition returns only holders already bound to laid-out
        // children, so without this pass row 0 would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);

        // Only the .mp4 files, newest first.
        assertEquals(2, activity.adapter.getItemCount());
        VideoViewHolder first = (VideoViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("new.mp4", first.nameText.getText().toString());
        assertEquals(View.GONE, activity.emptyView.getVisibility());

        // Tapping a row hands the file to a player through the FileProvider.
        first.itemView.performClick();
        // getNextStartedActivity hands back the intent the click passed to startActivity.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals("content", play.getData().getScheme());
        assertEquals("live.yidaobo.app.fileProvider", play.getData().getAuthority());
        // The read grant is what lets the receiving player open the content URI.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The delete icon removes the file and the list follows.
        first.deleteButton.performClick();
        // Two files existed and new.mp4 is gone, so old.mp4 is the single row left.
        assertFalse(newer.exists());
        assertEquals(1, activity.adapter.getItemCount());

        // A file appearing in the folder reaches the list through the observer.
        write(dir, "third.mp4", 10, 4_000_000L);
        // Robolectric raises no real file system events, so the event is delivered by hand. The
        // main looper is then idled so that any work queued there runs before the count is read.
        // old.mp4 plus third.mp4 gives 2.
        activity.fileObserver.onEvent(FileObserver.CREATE, "third.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.adapter.getItemCount());
    }
}
