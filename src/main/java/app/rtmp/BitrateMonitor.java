/*
 * Adds up byte counts and, once at least 1000 ms have passed since the last report, sends the
 * listener a bytes-per-second rate and starts a new count.
 */
package app.rtmp;

public final class BitrateMonitor {
    public long bytesSinceReport;
    public long lastReportTime;
    public RtmpListener listener;

    public final synchronized void addBytes(long bytes) {
        this.bytesSinceReport += bytes;
        long elapsed = System.currentTimeMillis() - this.lastReportTime;
        if (elapsed >= 1000) {
            // For example, 3000 bytes over 1500 ms gives 3000 / 1.5 = 2000.
            this.listener.onNewBitrateRtmp((int) (((float) this.bytesSinceReport) / (((float) elapsed) / 1000.0f)));
            this.lastReportTime = System.currentTimeMillis();
            this.bytesSinceReport = 0;
        }
    }
}
