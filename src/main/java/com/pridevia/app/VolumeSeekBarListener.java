/*
 * Seek-bar listener for Main5Activity whose mode picks the behavior. Mode 0 mirrors the value in
 * the settings dialog while dragging and applies it on release. Mode 1 changes the
 * background-music volume live. Any other mode saves the value as the stream audio volume on
 * release.
 */
package com.pridevia.app;

import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pedro.rtplibrary.App;

import live.yidaobo.app.R;

public final class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final int mode;
    public final Main5Activity activity;

    private static final int MODE_VIDEO_VOLUME = 0;
    private static final int MODE_BGM_VOLUME = 1;

    public VolumeSeekBarListener(Main5Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
        if (mode == MODE_VIDEO_VOLUME) {
            TextView txtVideoVolume = (TextView) Main5Activity.getVideoSettingsDialog(activity).findViewById(R.id.txtVideoVolume);
            // The label may be missing from the dialog's layout, in which case only the text
            // update is skipped.
            if (txtVideoVolume != null) {
                txtVideoVolume.setText(String.valueOf(value));
            }
            return;
        }

        if (mode == MODE_BGM_VOLUME) {
            // With no background player, only the stream audio is reapplied.
            if (Main5Activity.getBgmPlayer(activity) != null) {
                Main5Activity.getBgmPlayer(activity).setVolume(value);
            }
            Main5Activity.applyStreamAudio(activity);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        if (mode == MODE_VIDEO_VOLUME) {
            Main5Activity.applyVideoVolume(activity, bar.getProgress());
        } else if (mode != MODE_BGM_VOLUME) {
            int volume = bar.getProgress();
            App.setConfig(activity, "audioVolume", "" + volume);
            Main5Activity.applyStreamAudio(activity);
            Toast.makeText(activity, "音量已设为: " + volume, Toast.LENGTH_SHORT).show();
        }
    }
}
