/*
 * Holds one client's streaming state: the AAC and H.264 packetizers, the destination and origin
 * addresses, and the worker thread that owns the session. Calls must come in order: setDestination
 * and setWorkerThread first, then syncConfigure to build both packetizers, then syncStart for each
 * track, and finally stop. getTrack maps track 0 to audio and any other id to video.
 * getSessionDescription reads both tracks' destination ports, so it needs syncConfigure to have
 * run first.
 */
package com.pedro.rtsp.rtsp;

import com.pedro.rtsp.rtp.packets.AacPacket;
import com.pedro.rtsp.rtp.packets.BasePacket;
import com.pedro.rtsp.rtp.packets.H264Packet;

import java.net.Socket;

public class Session {

    String url;
    boolean streaming = false;
    private H264Packet h264Packet;
    private AacPacket aacPacket;
    WorkerThread workerThread;

    String destination;
    String origin;

    /**
     * The socket argument is not stored; only the URL is kept.
     */
    public Session(String url, Socket init) {
        this.url = url;
    }

    public String getSessionDescription() {
        WorkerThread target = getWorkerThread();
        SocketServer service = target.getService();
        // The audio port (track 0) is passed first and the video port second, following getTrack's
        // mapping.
        String body = service.createBody(getTrack(0).getDestinationPorts()[0], getTrack(1).getDestinationPorts()[0]);
        return body;
    }

    public Session() {

    }

    public AacPacket getAacPacket() {
        return aacPacket;
    }

    public long getBitrate() {
        return 0;
    }

    public String getDestination() {
        return destination;
    }

    public H264Packet getH264Packet() {
        return h264Packet;
    }

    public String getOrigin() {
        return origin;
    }

    /**
     * Any id other than 0, including negative or unknown ids, returns the video packetizer.
     */
    public BasePacket getTrack(int trackId) {
        if (trackId == 0) {
            return aacPacket;
        } else {
            return h264Packet;
        }
    }

    public WorkerThread getWorkerThread() {
        return workerThread;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void setDestination(String destination) {
        System.out.println("setDestination"+destination);
        this.destination = destination;
    }

    public void setOrigin(String origin) {
        System.out.println("setOrigin" + origin);
        this.origin = origin;
    }

    public void stop() {
        // The packetizers are closed only when both exist, which is the case after syncConfigure.
        if (getH264Packet()!=null && getAacPacket()!=null){
            getH264Packet().close();
            getAacPacket().close();
        }

        try {
            // the worker blocks reading its socket; closing it ends the thread
            getWorkerThread().getmClient().close();
            // Waits for the worker thread to exit, so stop returns only after the thread has
            // ended.
            getWorkerThread().join();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void syncConfigure() {
        // setDestination must already have run, because its value is handed to the service here
        // before either packetizer is built.
        getWorkerThread().getService().setHost(getDestination());
        Protocol protocol = Protocol.UDP;
        SocketServer socketServer = getWorkerThread().getService();
        h264Packet = new H264Packet(socketServer, protocol);
        h264Packet.setSPSandPPS(socketServer.sps, socketServer.pps);

        aacPacket = new AacPacket(getWorkerThread().getService(), protocol);
        aacPacket.setSampleRate(getWorkerThread().getService().getSampleRate());
    }

    public void syncStart(int trackId) {

        if (trackId == 0) {

            // Audio setup only updates the audio destination; the streaming flag is raised only
            // when the video track (any id but 0) is started.
            aacPacket.updateDestinationAudio();
        }
        else {
            h264Packet.updateDestinationVideo();
            setStreaming(true);
        }
    }

    public boolean trackExists(int trackId)
    {
        // Every id is reported as existing, so SETUP and PLAY never reject a track on this check.
        return true;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public void setWorkerThread(WorkerThread workerThread) {
        this.workerThread = workerThread;
    }
}
