/*
 * Callbacks for RTMP events; BitrateMonitor calls onNewBitrateRtmp with bytes per second.
 */
package app.rtmp;

public interface RtmpListener {
    void onAuthErrorRtmp();

    void onAuthSuccessRtmp();

    void onConnectionFailedRtmp(String reason);

    void onConnectionSuccessRtmp();

    void onDisconnectRtmp();

    void onNewBitrateRtmp(long bitrate);
}
