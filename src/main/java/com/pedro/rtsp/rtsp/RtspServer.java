/*
 * Starts a separate SessionThread for every socket accepted on the given port, one thread per
 * client.
 */
package com.pedro.rtsp.rtsp;

import java.io.IOException;
import java.net.Socket;

public class RtspServer extends SocketServer {

    public RtspServer(int port) {
        super(port);
    }

    @Override
    public void accept(Socket accept) throws IOException {
        System.out.println("accept");
        new SessionThread(this, accept).start();
    }
}
