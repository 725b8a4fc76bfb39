package com.pridevia.app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pridevia.core.domain.entity.StreamConfig;
import com.pridevia.core.domain.entity.StreamProtocol;
import com.pridevia.core.domain.entity.StreamState;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.rtmp.RtmpServer;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidStreamingTest {
    @Test
    public void streamsToRtmpServerThenRetriesAndFailsWhenItStops() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        RtmpServer server = new RtmpServer();
        server.start();
        AndroidStreaming streaming = new AndroidStreaming(ctx, new AndroidPlatformSurface(ctx, new AndroidUsbCamera(ctx),
                new AndroidCameraInput(ctx), new AndroidMediaPlayer(ctx), new AndroidActionCamera(ctx)));
        List<String> states = new ArrayList<>();
        // Unconfined: each state is recorded on the thread that sets it, before the next replaces it.
        Job collector = BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getUnconfined(), CoroutineStart.DEFAULT,
                (scope, cont) -> streaming.getState().collect((state, c) -> {
                    synchronized (states) {
                        states.add(state.getClass().getSimpleName());
                    }
                    return Unit.INSTANCE;
                }, cont));
        StreamConfig config = new StreamConfig("rtmp://127.0.0.1:" + server.port + "/live/cam", StreamProtocol.RTMP,
                320, 240, 25, 1000, 2, 0, 64, 44100, false);
        try {
            // startStream returns a Result, so its JVM name is mangled.
            Method start = null;
            for (Method m : AndroidStreaming.class.getMethods()) if (m.getName().startsWith("startStream")) start = m;
            Method startStream = start;
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> {
                try {
                    return startStream.invoke(streaming, config, cont);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
            synchronized (states) {
                assertEquals("[Idle, Connecting, Connected]", states.toString());
            }
            server.stop();
            AndroidPlatformSurfaceTest.waitFor("Failed after the server stops", () -> {
                synchronized (states) {
                    return states.contains("Failed");
                }
            });
            synchronized (states) {
                // It retries (Connecting again) before it reports Failed; a Disconnected may come between.
                List<String> after = states.subList(3, states.indexOf("Failed"));
                assertTrue(states.toString(), after.contains("Connecting"));
            }
        } finally {
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> streaming.stopStream(cont));
            collector.cancel(null);
            server.stop();
        }
    }
}
