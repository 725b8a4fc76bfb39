/*
 * Implements the compare-and-set, take and link operations that AppUtils declares for FutureCore
 * and AsyncFutureCore, making each read-compare-write atomic by holding the future's monitor. Each
 * compare method replaces a field only while it still holds the expected reference, and returns
 * false when another thread changed it first. The take methods drain the listener or waiter chain
 * by swapping in a tombstone marker. setNext and setThread write waiter fields without taking any
 * lock.
 */
package app.carousel;

import asyncfutures.AsyncFutureCore;
import asyncfutures.AsyncListener;
import asyncfutures.AsyncWaiter;

import futures.FutureCore;
import futures.FutureListener;
import futures.FutureWaiter;

import util.AppUtils;

public final class SynchronizedHelper extends AppUtils {
    public SynchronizedHelper() {
    }

    public SynchronizedHelper(int i) {
    }

    @Override
    public final boolean compareAndSetListeners(FutureCore future, FutureListener expect, FutureListener update) {
        boolean swapped;
        // Locking on the future itself serializes this block against every other synchronized
        // block on the same future instance.
        synchronized (future) {
            // The comparison is by reference (==), not equals(), so an equal but distinct object
            // fails the swap. For example, if expect is null while listeners already holds A, the
            // method returns false and leaves A in place.
            if (future.listeners == expect) {
                future.listeners = update;
                swapped = true;
            } else {
                swapped = false;
            }
        }
        return swapped;
    }

    @Override
    public final boolean compareAndSetListeners(AsyncFutureCore future, AsyncListener expect, AsyncListener update) {
        boolean swapped;
        synchronized (future) {
            if (future.listeners == expect) {
                future.listeners = update;
                swapped = true;
            } else {
                swapped = false;
            }
        }
        return swapped;
    }

    @Override
    public final boolean compareAndSetValue(FutureCore future, Object expect, Object update) {
        boolean swapped;
        synchronized (future) {
            // If two threads both pass the same expect, the first to enter the lock swaps the
            // value; the second then sees the new value and gets false.
            if (future.value == expect) {
                future.value = update;
                swapped = true;
            } else {
                swapped = false;
            }
        }
        return swapped;
    }

    @Override
    public final boolean compareAndSetValue(AsyncFutureCore future, Object expect, Object update) {
        boolean swapped;
        synchronized (future) {
            if (future.value == expect) {
                future.value = update;
                swapped = true;
            } else {
                swapped = false;
            }
        }
        return swapped;
    }

    @Override
    public final boolean compareAndSetWaiters(FutureCore future, FutureWaiter expect, FutureWaiter update) {
        boolean swapped;
        synchronized (future) {
            if (future.waiters == expect) {
                future.waiters = update;
                swapped = true;
            } else {
                swapped = false;
            }
        }
        return swapped;
    }

    @Override
    public final boolean compareAndSetWaiters(AsyncFutureCore future, AsyncWaiter expect, AsyncWaiter update) {
        boolean swapped;
        synchronized (future) {
            if (future.waiters == expect) {
                future.waiters = update;
                swapped = true;
            } else {
                swapped = false;
            }
        }
        return swapped;
    }

    @Override
    public final void setNext(FutureWaiter waiter, FutureWaiter next) {
        // These are plain field writes on a waiter, with no future involved, so no monitor is
        // taken.
        waiter.next = next;
    }

    @Override
    public final void setNext(AsyncWaiter waiter, AsyncWaiter next) {
        waiter.next = next;
    }

    @Override
    public final void setThread(FutureWaiter waiter, Thread thread) {
        waiter.thread = thread;
    }

    @Override
    public final void setThread(AsyncWaiter waiter, Thread thread) {
        waiter.thread = thread;
    }

    @Override
    public final AsyncListener takeListeners(AsyncFutureCore future) {
        // If the chain is already the tombstone it is returned unchanged, so a second take returns
        // the tombstone itself rather than a real chain.
        AsyncListener tombstone = AsyncListener.TOMBSTONE;
        synchronized (future) {
            AsyncListener listeners = future.listeners;
            if (listeners != tombstone) {
                future.listeners = tombstone;
            }
            return listeners;
        }
    }

    @Override
    public final AsyncWaiter takeWaiters(AsyncFutureCore future) {
        AsyncWaiter tombstone = AsyncWaiter.TOMBSTONE;
        synchronized (future) {
            AsyncWaiter waiters = future.waiters;
            if (waiters != tombstone) {
                future.waiters = tombstone;
            }
            return waiters;
        }
    }
}
