/*
 * Runs a dedicated HandlerThread and posts messages to it through a Handler bound to that thread's
 * looper, so callers don't manage the thread themselves. createHandler starts the thread and wraps
 * its looper. The volatile mIsActive flag is cleared by quit or quitSafely and read by
 * sendMessageAtTime on whichever thread posts, so that messages are refused once shutdown has
 * begun.
 */
package com.jiangdg.utils;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class HandlerThreadHandler extends Handler {

    // 处理线程
    private final HandlerThread mHandlerThread;
    // 状态
    private volatile boolean mIsActive = true;
    // 是否发送异步消息
    private boolean mAsync;

    public static HandlerThreadHandler createHandler(final String threadName) {
        return createHandler(threadName, null, 0, false);
    }

    public static HandlerThreadHandler createHandler(final String threadName,
                                                     Callback callback,
                                                     int priority,
                                                     boolean async) {

        // The thread is started before getLooper is called, because HandlerThread.getLooper waits
        // for a started thread's looper. A null name falls back to a default name, and the
        // one-argument overload passes priority 0.
        final HandlerThread thread = new HandlerThread(threadName != null ? threadName : "HandlerThreadHandler", priority);
        thread.start();
        return new HandlerThreadHandler(thread.getLooper(), thread, callback, async);
    }

    private HandlerThreadHandler(Looper looper, HandlerThread thread) {
        this(looper, thread, null, false);
    }

    private HandlerThreadHandler(Looper looper, HandlerThread thread, Callback callback, boolean async) {
        super(looper, callback);
        mHandlerThread = thread;
        mAsync = async;
    }

    /**
     * 获取ThreadId
     */
    public long getId() {
        return mHandlerThread.getThreadId();
    }

    /**
     * 判断当前线程是否处理线程
     */
    public boolean isCurrentThread() throws IllegalStateException {
        return Thread.currentThread() == mHandlerThread;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void quit() throws IllegalStateException {
        // The flag is cleared before the looper quits, so later sends return false instead of
        // queuing onto a looper that has stopped.
        mIsActive = false;
        mHandlerThread.quit();
    }

    public void quitSafely() throws IllegalStateException {
        mIsActive = false;
        mHandlerThread.quitSafely();
    }

    /**
     * message is sent only when is active
     */
    @Override
    public boolean sendMessageAtTime(Message message, long upTimeMillis) {
        // After quit this returns false and queues nothing. Handler's delayed and post variants
        // route through this method, so they are refused too.
        if (!mIsActive) return false;
        // Message.setAsynchronous exists only from API 22. Asynchronous messages are not held back
        // by sync barriers.
        if (mAsync && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            message.setAsynchronous(true);
        }
        return super.sendMessageAtTime(message, upTimeMillis);
    }
}
