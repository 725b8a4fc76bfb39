/*
 * Wraps each task in a new thread, every one named AiTflite.
 */
package velrevel.glue;

import java.util.concurrent.ThreadFactory;

public final class AiThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        return new Thread(r, "AiTflite");
    }
}
