/*
 * Base for a TCP server. start opens the listener and a thread that records each accepted socket
 * in connections and passes it to acceptSocket. stop closes the listener and every recorded
 * socket, then waits briefly for the thread. connections and serverSocket are guarded by the
 * instance lock.
 */
package app.rtmp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public abstract class SocketAcceptor {
    public ArrayList connections;
    public EventSink eventSink;
    public int port;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public abstract void acceptSocket(Socket socket) throws IOException;

    /** Listens on port (0 = any free port, then port holds the one taken) and hands each client to acceptSocket. */
    public synchronized void start() throws IOException {
        ServerSocket server = new ServerSocket(port);
        serverSocket = server;
        port = server.getLocalPort();
        if (connections == null) {
            connections = new ArrayList();
        }
        acceptThread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    synchronized (this) {
                        connections.add(socket);
                    }
                    // Runs on the accept thread, so the next client waits until this returns. An
                    // IOException from it is logged, and the loop goes on.
                    acceptSocket(socket);
                } catch (IOException e) {
                    // After stop closes the listener, accept throws; this check keeps that case
                    // out of the log, and the loop then ends.
                    if (!server.isClosed()) {
                        android.util.Log.w("SocketAcceptor", "accept: " + e.getMessage());
                    }
                }
            }
        }, "SocketAcceptor-" + port);
        acceptThread.start();
    }

    public void stop() {
        Thread thread;
        synchronized (this) {
            if (serverSocket == null) {
                return;
            }
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            for (Object socket : connections) {
                try {
                    ((Socket) socket).close();
                } catch (IOException ignored) {
                }
            }
            connections.clear();
            serverSocket = null;
            thread = acceptThread;
        }
        try {
            // Joined outside the lock, with a 2000 ms limit, because the accept thread takes the
            // same lock to record a socket.
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
