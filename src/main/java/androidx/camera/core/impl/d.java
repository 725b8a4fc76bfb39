/*
 * Captures three values so a deferred call can run later as a Runnable; run casts them back to the
 * types the chosen static method expects.
 */
package androidx.camera.core.impl;

import androidx.media3.exoplayer.video.VideoRendererEventListener;

import x2.r_2;

// Runnable whose action is selected by mode.
public final class d implements Runnable {

    public final int mode;

    public final Object sequence;

    public final Object completer;

    public final long generation;

    public d(Object sequence, Object completer, long generation, int mode) {
        this.mode = mode;
        this.sequence = sequence;
        this.completer = completer;
        this.generation = generation;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        long generation = this.generation;
        Object completer = this.completer;
        Object sequence = this.sequence;
        // Mode 0 treats the pair as an r_2 sequence and an r.h_2 completer for
        // DeferrableSurfaces.b; any other mode hands them, with generation, to the video event
        // dispatcher. A mode that does not match the stored objects fails with ClassCastException.
        switch (mode) {
            case 0:
                DeferrableSurfaces.b((r_2) sequence, (r.h_2) completer, generation);
                return;
            default:
                VideoRendererEventListener.EventDispatcher.c((VideoRendererEventListener.EventDispatcher) sequence, completer, generation);
                return;
        }
    }
}
