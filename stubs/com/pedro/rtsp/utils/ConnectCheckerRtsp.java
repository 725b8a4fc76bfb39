package com.pedro.rtsp.utils;

// Stand-in for pedro's RTSP client callback interface (rtplibrary 1.x, JitPack only).
public interface ConnectCheckerRtsp {
    void onConnectionSuccessRtsp();

    void onConnectionFailedRtsp(String reason);

    void onNewBitrateRtsp(long bitrate);

    void onDisconnectRtsp();

    void onAuthErrorRtsp();

    void onAuthSuccessRtsp();
}
