/*
 * Runnable that passes a SynchronizedCaptureSessionBaseImpl and a SynchronizedCaptureSession to
 * one of two static notification routines, chosen by mode.
 */
package androidx.camera.camera2.internal;

public final class SynchronizedSessionTask implements Runnable {

    public final int mode;

    public final SynchronizedCaptureSessionBaseImpl sessionImpl;

    public final SynchronizedCaptureSession session;

    /**
     * Both objects are held by reference until run, so the session passed here is the one that
     * gets notified.
     */
    public SynchronizedSessionTask(final SynchronizedCaptureSessionBaseImpl sessionImpl,final SynchronizedCaptureSession session,final int mode) {
        this.mode = mode;
        this.sessionImpl = sessionImpl;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                SynchronizedCaptureSessionBaseImpl.notifySessionTask(sessionImpl, session);
                break;
            // Every mode other than 0 sends the follow-up notification.
            default:
                SynchronizedCaptureSessionBaseImpl.notifySessionFollowUpTask(sessionImpl, session);
                break;
        }
    }
}
