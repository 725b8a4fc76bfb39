/*
 * Plain JVM tests, with no runner, for StreamConfig's constructor checks and
 * VideoSourceTypeAdapter. config() fixes the protocol to RTMP and the 2, 128 and true arguments,
 * and varies only the URL, size, fps, bitrate, rotation and sample rate. Round trips serialise
 * through the VideoSource declared type so that the adapter is used in both directions. The last
 * test shows that the adapter repairs bad or missing fields one by one and picks a fallback kind
 * rather than throwing.
 */
package com.pridevia.core.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pridevia.core.domain.entity.LoopMode;
import com.pridevia.core.domain.entity.Resolution;
import com.pridevia.core.domain.entity.StreamConfig;
import com.pridevia.core.domain.entity.StreamProtocol;
import com.pridevia.core.domain.entity.VideoSource;
import com.pridevia.core.domain.serialization.VideoSourceTypeAdapter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

/** StreamConfig validation and the VideoSource JSON adapter. */
public class StreamConfigAndSourceJsonTest {
    /**
     * The adapter is bound to the VideoSource base type, so calls must pass VideoSource.class for
     * it to be chosen.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(VideoSource.class, new VideoSourceTypeAdapter()).create();

    private static StreamConfig config(String url, int width, int height, int fps, int kbps, int rotation, int rate) {
        return new StreamConfig(url, StreamProtocol.RTMP, width, height, fps, kbps, 2, rotation, 128, rate, true);
    }

    @Test
    public void streamConfigRejectsEachBadValue() {
        // A valid baseline of 1280x720, 30 fps, 2000 kbps, rotation 90 and 44100 Hz; each assert
        // below changes one value, so each rejection points to that value alone.
        StreamConfig ok = config("rtmp://localhost/live/a", 1280, 720, 30, 2000, 90, 44100);
        assertEquals(720, ok.getHeight());
        assertThrows(IllegalArgumentException.class, () -> config(" ", 1280, 720, 30, 2000, 0, 44100));
        assertThrows(IllegalArgumentException.class, () -> config("u", 0, 720, 30, 2000, 0, 44100));
        assertThrows(IllegalArgumentException.class, () -> config("u", 1281, 720, 30, 2000, 0, 44100));
        assertThrows(IllegalArgumentException.class, () -> config("u", 1280, 720, 121, 2000, 0, 44100));
        assertThrows(IllegalArgumentException.class, () -> config("u", 1280, 720, 30, 99, 0, 44100));
        assertThrows(IllegalArgumentException.class, () -> config("u", 1280, 720, 30, 2000, -90, 44100));
        assertThrows(IllegalArgumentException.class, () -> config("u", 1280, 720, 30, 2000, 0, 7999));
        // copy() runs the same checks.
        assertThrows(IllegalArgumentException.class,
                () -> ok.copy(ok.getUrl(), ok.getProtocol(), 1280, 720, 0, 2000, 2, 0, 128, 44100, true));
    }

    @Test
    public void everySourceKindRoundTrips() {
        // One instance of each of the seven kinds, and the Video uses the last LoopMode constant
        // so a default value cannot pass the round trip by accident.
        List<VideoSource> sources = Arrays.asList(
                new VideoSource.Camera("c", "cam", VideoSource.Camera.Facing.FRONT, Resolution.R1080),
                new VideoSource.UsbCamera("u", "usb", "dev-1", Resolution.R720),
                new VideoSource.ActionCamera("a", "act", "127.0.0.1", Resolution.R720),
                new VideoSource.Image("i", "img", "file:///a.png", true, Arrays.asList("file:///a.png", "file:///b.png")),
                new VideoSource.Video("v", "vid", "file:///a.mp4", false, Collections.singletonList("file:///a.mp4"), 75, true, LoopMode.values()[LoopMode.values().length - 1]),
                new VideoSource.NetworkStream("n", "net", "rtsp://localhost/x", VideoSource.NetworkStream.Protocol.RTSP),
                new VideoSource.RemoteSource("r", "cast", 9000));
        for (VideoSource source : sources) {
            // toJson is given the declared type so the adapter writes the kind, and equality of
            // the read-back object covers every field.
            assertEquals(source, gson.fromJson(gson.toJson(source, VideoSource.class), VideoSource.class));
        }
    }

    @Test
    public void badJsonFallsBackFieldByField() {
        // Volume 150 is clamped to 100, the unknown loop mode becomes SINGLE, and the non-string 1
        // is dropped from uris while the order is kept.
        VideoSource.Video video = (VideoSource.Video) gson.fromJson(
                "{\"type\":\"Video\",\"id\":\"v\",\"uri\":\"x\",\"volume\":150,\"loopMode\":\"NOPE\",\"uris\":[\"a\",1,\"b\"]}",
                VideoSource.class);
        assertEquals(100, video.getVolume());
        assertEquals(LoopMode.SINGLE, video.getLoopMode());
        assertEquals(Arrays.asList("a", "b"), video.getUris());

        // An unknown type becomes an Image that keeps the id and display name, with an empty URI
        // and false.
        VideoSource unknown = gson.fromJson("{\"type\":\"Hologram\",\"id\":\"h\",\"displayName\":\"H\"}", VideoSource.class);
        assertEquals(new VideoSource.Image("h", "H", "", false), unknown);
        // JSON with no type and a null display name still yields an Image, with id "tmpl_src".
        VideoSource bare = gson.fromJson("{\"displayName\":null}", VideoSource.class);
        assertTrue(bare instanceof VideoSource.Image);
        assertEquals("tmpl_src", bare.getId());
    }
}
