/*
 * Wraps encoded data in FLV tags and routes each tag into the owner's video or audio tag list.
 * While the owner is awaiting a keyframe, video is held back.
 */
package app.rtmp;

import android.util.Log;

import core.StreamConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class FlvMuxer {
    public final ArrayList pendingTags;
    public final FlvOwner owner;
    public final android.support.v4.media.d flvContext;
    public ByteBuffer audioBuffer;
    public int frameCount;
    public ByteBuffer videoBuffer;
    public ByteWriter scratch;
    public boolean headerWritten;

    /**
     * Also resets the owner's sequenceSent flag, so creating a muxer changes shared owner state.
     */
    public FlvMuxer(FlvOwner owner) {
        this.owner = owner;
        android.support.v4.media.d context = new android.support.v4.media.d();
        context.h = owner;
        StreamConfig streamConfig = new StreamConfig();
        streamConfig.id = 0;
        streamConfig.enabled = false;
        context.a = streamConfig;
        context.b = new BufferSlot();
        context.c = new BufferSlot();
        context.d = new BufferSlot();
        context.e = new BufferSlot();
        context.f = new BufferSlot();
        context.g = new BufferSlot();
        this.flvContext = context;
        this.pendingTags = new ArrayList<>();
        this.videoBuffer = null;
        this.audioBuffer = null;
        owner.sequenceSent = false;
        this.headerWritten = false;
    }

    /**
     * If add throws IllegalStateException, the tag is logged and dropped rather than passed on to
     * the caller.
     */
    public final void queueTag(FlvTag tag) {
        try {
            if (tag.isVideo()) {
                this.owner.videoTags.add(tag);
            } else {
                this.owner.audioTags.add(tag);
            }
        } catch (IllegalStateException e) {
            Log.i("SrsFlvMuxer", "frame discarded");
        }

    }

    /**
     * Uses FLV tag types: 9 is video and 8 is audio. Tags of any other type are built and then
     * ignored. A video frameType of 1 marks a keyframe.
     */
    public final void writeTag(int tagType, int timestamp, int frameType, ByteWriter payload) {
        FlvTag tag = new FlvTag();
        tag.payload = payload;
        tag.tagType = tagType;
        tag.timestamp = timestamp;
        tag.frameType = frameType;
        if (tag.isVideo()) {
            FlvOwner owner = this.owner;
            if (owner.awaitingKeyframe) {
                // drop video until the first keyframe arrives
                if (tag.isVideo() && tag.frameType == 1) {
                    // After the flag is cleared, every later video tag is queued, inter frames
                    // included.
                    owner.awaitingKeyframe = false;
                    this.queueTag(tag);
                }
            } else {
                this.queueTag(tag);
            }
        } else if (tag.tagType == 8) {
            this.queueTag(tag);
        }
    }
}
