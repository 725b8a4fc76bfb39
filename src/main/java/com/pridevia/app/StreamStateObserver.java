/*
 * Observer with two modes that reflect live-stream state in Main5Activity, reached through the
 * owning MainSurfaceTextureListener. Mode 0 expects a Failed value or null and reports a failure
 * with a toast, a log line and a reset button label. Any other mode takes every StreamState and
 * sets the button's text and color. On Connected it also updates quality info and starts the
 * foreground service. Any state that is neither Connected nor Connecting stops the service unless
 * recording is on.
 */
package com.pridevia.app;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.pridevia.app.service.LiveForegroundService;
import com.pridevia.core.domain.entity.StreamState;

import live.yidaobo.app.R;

public final class StreamStateObserver implements Observer {
    public final int mode;
    public final MainSurfaceTextureListener owner;

    public StreamStateObserver(MainSurfaceTextureListener owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onChanged(Object value) {
        switch (mode) {
            case 0: {
                StreamState.Failed failed = (StreamState.Failed) value;
                MainSurfaceTextureListener listener = owner;
                // A null value is ignored, so clearing the observed value leaves the UI untouched.
                if (failed != null) {
                    Throwable throwable = failed.getCause();
                    StringBuilder message = new StringBuilder().append("\u63a8\u6d41\u5931\u8d25: ");
                    // Uses fixed fallback text when there is no cause; a cause whose message is
                    // null appends the literal text null.
                    String errorMsg = throwable != null ? throwable.getMessage() : "\u672a\u77e5\u9519\u8bef";
                    String fullMessage = message.append(errorMsg).toString();

					String msg = null;
                    // The toast text is capped at 100 characters; a 130-character message keeps
                    // its first 100.
                    if (fullMessage.length() > 100) {
                        msg = fullMessage.substring(0, 100);
                    } else {
						msg = fullMessage;
					}
                    Main5Activity activity = listener.activity;
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();

                    // The log line uses its own English prefix and fallback, not the toast text,
                    // and is never truncated.
                    StringBuilder logMessage = new StringBuilder().append("Stream error: ");
                    String logError = throwable != null ? throwable.getMessage() : "unknown";
                    Log.e("Main5Activity", logMessage.append(logError).toString());

                    // findViewById returns null when the current layout has no such button, hence
                    // the check.
                    Button fab = activity.findViewById(R.id.fab);
                    if (fab != null) {
                        fab.setText("直播");
                    }
                }
                break;
            }
            default: {
                StreamState state = (StreamState) value;
                MainSurfaceTextureListener listener = owner;
                Main5Activity activity = listener.activity;
                Button fab = activity.findViewById(R.id.fab);
                if (fab != null) {
                    if (state instanceof StreamState.Connected) {
                        fab.setText("直播中");
                        // Colors are ARGB strings: opaque red while connected, pale yellow while
                        // connecting, white otherwise.
                        fab.setTextColor(Color.parseColor("#FFFF0000"));
                        // Maps the connected config's bitrate in kbps to an index in the
                        // activity's quality list before refreshing the quality display.
                        int rateIdx = Main5Activity.findQualityIndexOf(activity,
                            ((StreamState.Connected) state).getConfig().getBitrateKbps());
                        Main5Activity.invokeUpdateStreamQualityInfo(activity, rateIdx);
                        // The service runs while live, also after an automatic reconnect: the Failed or
                        // Disconnected before each attempt stopped it.
                        activity.startLiveService();
                    } else if (state instanceof StreamState.Connecting) {
                        fab.setText("连接中");
                        fab.setTextColor(Color.parseColor("#FFFFFFAA"));
                    } else {
                        fab.setText("直播");
                        fab.setTextColor(Color.parseColor("#FFFFFFFF"));
                        // Idle, Disconnected or Failed: the service stops unless a recording runs.
                        if (!activity.directorViewModel.isRecording().getValue()) activity.stopService(new Intent(activity, LiveForegroundService.class));
                    }
                }
            }
        }
    }
}
