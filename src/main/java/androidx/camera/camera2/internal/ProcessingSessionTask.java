/*
 * Runnable that calls one of two static routines on ProcessingCaptureSession for the stored
 * session, chosen by mode.
 */
package androidx.camera.camera2.internal;

public final class ProcessingSessionTask implements Runnable {

    public final int mode;

    public final ProcessingCaptureSession session;
    public ProcessingSessionTask(final ProcessingCaptureSession session,final int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ProcessingCaptureSession.runSessionTask(session);
                break;
            // Any mode other than 0 runs the follow-up routine.
            default:
                ProcessingCaptureSession.runSessionFollowUpTask(session);
                break;
        }
    }
}
