/*
 * Click handler for a music list row that forwards the tap to the adapter. It uses the row
 * position captured at construction together with the clicked view.
 */
package com.pridevia.app.platform;

import android.view.View;

public final class MusicItemClickListener implements View.OnClickListener {
    public final MusicListAdapter adapter;
    public final int mode;
    public final int position;

    public MusicItemClickListener(MusicListAdapter adapter, int position, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.position = position;
    }

    public final void onClick(View view) {
        // Mode 0 reports a click on the item itself; any other mode is reported as a click on its
        // action.
        switch (this.mode) {
            case 0:
                MusicListAdapter.onItemClicked(this.adapter, this.position, view);
                return;
            default:
                MusicListAdapter.onItemActionClicked(this.adapter, this.position, view);
                return;
        }
    }
}
