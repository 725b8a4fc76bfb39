package velrevel.glue;

import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function1;

/**
 * Looks at one tightly packed RGBA frame and calls back with {x, y, jitter, leftFist, rightFist}
 * in 0..1, or null when it has nothing to report.
 */
public interface Detector {
    String getName();

    void close();

    void analyze(ByteBuffer rgba, int width, int height, Function1 callback);
}
