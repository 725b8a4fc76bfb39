/*
 * Serializes tasks on a wrapped executor. Each command is queued inside a kind-0 DispatchRunnable
 * that runs it and then calls drain(), so the next task is handed over only after the current one
 * finishes.
 */
package app.compat.delegate;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

// Runs submitted tasks one after another on the wrapped executor.
public final class SerialExecutor implements Executor {

    public final Object lock = new Object();
    public final ArrayDeque queue = new ArrayDeque();
    public final Executor executor;
    /**
     * Holds the wrapper now running, or null when the queue is idle; execute starts draining only
     * while it is null.
     */
    public Runnable active;

    public SerialExecutor(Executor delegate) {
        this.executor = delegate;
    }

    public final void drain() {
        // execute calls drain while already holding this lock, which Java's reentrant monitors
        // allow.
        synchronized (lock) {
            Runnable next = (Runnable) queue.poll();
            active = next;
            if (next != null) {
                executor.execute(next);
            }
        }
    }

    @Override
    public final void execute(Runnable command) {
        synchronized (lock) {

            queue.add(new DispatchRunnable(this, 0, command));
            if (active == null) {
                drain();
            }
        }
    }
}
