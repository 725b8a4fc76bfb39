/*
 * Runs a TCP listener that accepts RTSP clients and fans encoded media out to the sessions that
 * are streaming. start() creates a RequestListener thread, which binds a ServerSocket on the
 * configured port and hands each accepted socket to the subclass's accept(). Sessions are
 * registered through put(), and sendAudio/sendVideo push every encoder buffer to each streaming
 * session's packetizer. Errors and messages go to registered CallbackListeners under a lock on the
 * listener list. The nested Request and Response classes parse incoming RTSP text and format
 * replies.
 */
package com.pedro.rtsp.rtsp;

import android.media.MediaCodec;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SocketServer extends Rtsp {
    public static final int ERROR_BIND_FAILED = 0;
    public static final int ERROR_START_FAILED = 1;
    public static final int MESSAGE_STREAMING_STARTED = 0;
    public static final int MESSAGE_STREAMING_STOPPED = 1;
    public static final String KEY_ENABLED = "rtsp_enabled";
    public static final String KEY_PORT = "rtsp_port";
    public static final String TAG = "RtspServer";
    public static final int DEFAULT_RTSP_PORT = 8086;
    public static String SERVER_NAME = "MajorKernelPanic RTSP Server";
    /**
     * Sessions are weak keys with null values, so a session referenced nowhere else can vanish
     * from the map without being removed.
     */
    WeakHashMap<Session, Object> mSessions = new WeakHashMap<>(2);
    private int mPort = DEFAULT_RTSP_PORT;
    private final LinkedList<CallbackListener> mListeners = new LinkedList<>();
    public boolean mEnabled = true;
    /**
     * Binder whose getService() returns this server, so a bound component can reach it.
     */
    private final IBinder mBinder = new LocalBinder(this);
    /**
     * When true, the next start() stops the running listener before creating a new one; start()
     * always clears it again.
     */
    private boolean mRestart = false;
    /**
     * Null whenever no listener is running; start() only creates a new listener while this is
     * null.
     */
    private RequestListener mListenerThread;
    Protocol protocol;
    private String mUsername;
    private String mPassword;

    public SocketServer(int port) {
        setPort(port);
    }

    /**
     * Static read of the port, used by RequestListener when it binds its ServerSocket.
     */
    public static int getPortOf(SocketServer server) {
        return server.mPort;
    }

    /**
     * See {@link SocketServer.CallbackListener} to check out what events will be fired once you set up a listener.
     * @param listener The listener
     */
    public void addCallbackListener(CallbackListener listener) {
        // Listeners are compared by identity, so adding the same instance twice leaves a single
        // entry.
        synchronized (mListeners) {
            if (mListeners.size() > 0) {
                for (CallbackListener cl : mListeners) {
                    if (cl == listener){
                        return;
                    }
                }
            }
            mListeners.add(listener);
        }
    }

    /**
     * Destroy all sessions.
     */
    public void destroySessions() {
        // Only sessions that are streaming are stopped; every session stays registered in the map.
        for (Session clientSession : mSessions.keySet()) {
            if (clientSession == null) {
                continue;
            }

            if (!clientSession.isStreaming()) {
                continue;
            }

            clientSession.stop();
        }
    }

    @Override
    public void disconnect() {
        // The inherited sps and pps are cleared inside the loop, so they are reset only when at
        // least one session was streaming.
        for (Session clientSession : mSessions.keySet()) {
            if (!clientSession.isStreaming()) {
                continue;
            }

            clientSession.setStreaming(false);
            clientSession.stop();
            sps = null;
            pps = null;
        }
    }

    /**
     * Called on the listener thread for each accepted connection; an IOException thrown here is
     * logged and the listener keeps accepting.
     */
    public abstract void accept(Socket socket) throws IOException;

    /**
     * Sums the bitrate of the streaming sessions only, so with no streaming session the result is
     * 0.
     */
    public long getBitrate() {
        long bitrate = 0;
        for (Session session : mSessions.keySet()) {
            if (session != null) {
                if (session.isStreaming()) {
                    bitrate +=session.getBitrate();
                }
            }
        }
        return bitrate;
    }

    public int getPort() {
        return mPort;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public String getmPassword() {
        return mPassword;
    }

    public String getmUsername() {
        return mUsername;
    }

    /**
     * True as soon as any registered session reports streaming.
     */
    public boolean isStreaming() {
        for (Session session : mSessions.keySet()) {
            if (session.isStreaming()) {
                return true;
            }
        }
        return false;
    }

    public boolean ismEnabled() {
        return mEnabled;
    }

    /**
     * WorkerThread.isAuthorized compares clients against these; a null username or password, or an
     * empty username, turns the check off.
     */
    public void setAuthorization(String name, String pass){
        mUsername = name;
        mPassword = pass;
    }

    /**
     * Every listener is called on the caller's thread while the list lock is held.
     */
    public void postError(Exception exception, int id){
        synchronized (mListeners) {
            if (!mListeners.isEmpty()) {
                for (CallbackListener cl : mListeners) {
                    cl.onError(this, exception, id);
                }
            }
        }
    }

    public void postMessage(int id){
        synchronized (mListeners) {
            if (!mListeners.isEmpty())
                for (CallbackListener cl : mListeners) {
                    cl.onMessage(this, id);
                }
        }
    }

    public void put(Session session) {
        mSessions.put(session, null);
    }

    /**
     * Removes the listener.
     * @param listener The listener
     */
    public void removeCallbackListener(CallbackListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void sendAudio(ByteBuffer audioBuffer, MediaCodec.BufferInfo audioInfo) {
        // The isStreaming() pre-check skips the loop when no one is streaming; each streaming
        // session packetizes the same buffer through its own AAC packet builder.
        if (isStreaming()) {
            for (Session session : mSessions.keySet()) {
                if (session.isStreaming()) {
                    session.getAacPacket().createAndSendPacket(audioBuffer, audioInfo);
                }
            }
        }
    }

    @Override
    public void sendVideo(ByteBuffer videoBuffer, MediaCodec.BufferInfo videoInfo) {
        // Same fan-out as sendAudio, but through each session's H264 packet builder.
        if (isStreaming()) {
            for (Session session : mSessions.keySet()) {
                if (session.isStreaming()) {
                    session.getH264Packet().createAndSendPacket(videoBuffer, videoInfo);
                }
            }
        }
    }

    /**
     * Applies the new flag at once through start(): false stops the listener, true creates one if
     * none is running.
     */
    public void setmEnabled(boolean enabled) {
        mEnabled = enabled;
        try {
            start();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    public void setPort(int port) {
        mPort = port;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    // The Binder class that returns the running service through its getService method
    public class LocalBinder extends Binder {
        public LocalBinder(SocketServer socketServer) {
        }

        /**
         * Returns the enclosing server instance.
         */
        public SocketServer getService() {
            return SocketServer.this;
        }
    }

    /**
     * With mEnabled true and no listener, a new RequestListener binds mPort; with mEnabled false,
     * stop() runs and nothing is created. A BindException is not posted here because
     * RequestListener already posted it with code 0; any other failure is posted as
     * ERROR_START_FAILED.
     */
    public void start() throws IOException {
        if (!mEnabled || mRestart) stop();

        if (mEnabled && mListenerThread == null) {
            try {
                mListenerThread = new RequestListener(this);
            } catch (Exception e) {
                mListenerThread = null;
                if (!(e instanceof BindException)) postError(e, ERROR_START_FAILED);
            }
        }

        mRestart = false;
    }

    /**
     * kill() closes the socket and waits for the thread before streaming sessions are stopped; the
     * listener reference is cleared in every path, and non-Exception throwables are rethrown.
     */
    public void stop() {
        if (mListenerThread != null) {
            try {
                mListenerThread.kill();
                destroySessions();
                mListenerThread = null;
            } catch (Exception e) {
                mListenerThread = null;
            } catch (Throwable th) {
                mListenerThread = null;
                throw th;
            }
        }
    }

    /** Represents a bunch of callback methods that will be called for certain events determined by the server. */
    public interface CallbackListener {
        /**
         * Called when an error occurs. If you need more info regarding it, use the exception parameter to determine the cause.
         * @param server The current server.
         * @param e The exception that caused this error.
         * @param error The error code.
         */
        void onError(SocketServer server, Exception e, int error);

        /**
         * Called when a message should be sent.
         * @param server The current server.
         * @param code The code for the message.
         */
        void onMessage(SocketServer server, int code);
    }

    /**
     * Thread that owns the server socket; the constructor binds and starts it, so a successful
     * construction means the server is accepting.
     */
    public class RequestListener extends Thread implements Runnable {
        private final ServerSocket mServer;

        public RequestListener(SocketServer socketServer) throws java.io.IOException {
            try {
                mServer = new ServerSocket(SocketServer.getPortOf(socketServer));
                start();
            } catch (BindException bindException) {
                Log.e(SocketServer.TAG, "Port already in use !");
                // Code 0 equals ERROR_BIND_FAILED; rethrowing lets start() see the failure and
                // leave mListenerThread null.
                socketServer.postError(bindException, 0);
                throw bindException;
            }
        }

        /**
         * Closing the socket makes the blocking accept() throw a SocketException, which ends
         * run(); join() then waits for that exit.
         */
        public void kill() {
            try {
                mServer.close();
            } catch (IOException ignored) {
            }

            try {
                join();
            } catch (InterruptedException ignored) {
            }
        }

        public void run() {
            Log.i(TAG, "RTSP server listening on port " + mServer.getLocalPort());
            while (!Thread.interrupted()) {
                try {
                    // A SocketException, such as the one caused by kill(), ends the loop; any
                    // other IOException is logged and accepting continues.
                    accept(mServer.accept());
                } catch (SocketException exception) {
                    Log.i(TAG, "RTSP server stopped !");
                    return;
                } catch (IOException exception) {
                    Log.e(TAG, exception.getMessage());
                }
            }
            Log.i(TAG, "RTSP server stopped !");
        }
    }

    /**
     * Starts with status 500 and empty content and attributes, so a handler that sets nothing
     * still produces a valid error reply.
     */
    public static class Response {
        public static final String STATUS_INTERNAL_SERVER_ERROR = "500 Internal Server Error";
        public static final String STATUS_BAD_REQUEST = "400 Bad Request";
        public static final String STATUS_NOT_FOUND = "404 Not Found";
        public static final String STATUS_UNAUTHORIZED = "401 Unauthorized";
        public static final String STATUS_OK = "200 OK";
        public String attributes;
        public String content;
        public String status;
        private final Request mRequest;

        /**
         * With no request, the CSeq lookup in send() fails and is caught, so the reply carries no
         * Cseq line.
         */
        public Response() {
            this.status = STATUS_INTERNAL_SERVER_ERROR;
            this.content = "";
            this.attributes = "";
            this.mRequest = null;
        }

        public Response(Request request) {
            this.status = STATUS_INTERNAL_SERVER_ERROR;
            this.content = "";
            this.attributes = "";
            mRequest = request;
        }

        public void send(OutputStream outputStream) throws IOException {
            int seqId = -1;

            try {
                // For the header line "CSeq: 3", the stored value " 3" becomes 3; a missing or
                // non-numeric value leaves -1, and the Cseq line is then omitted.
                seqId = Integer.parseInt(mRequest.headers.get("cseq").replace(" ", ""));
            } catch (Exception ex) {
                Log.e(SocketServer.TAG, "Error parsing CSeq: " + (ex.getMessage() != null ? ex.getMessage() : ""));
            }

            // attributes must already end each header line with CRLF, because it is inserted
            // directly before the blank line that ends the headers. Content-Length counts the
            // characters of content, while getBytes() encodes with the platform default charset.
            String response = "RTSP/1.0 " + status + "\r\n" +
                    "Server: " + SERVER_NAME + "\r\n" +
                    (seqId >= 0 ? ("Cseq: " + seqId + "\r\n") : "") +
                    "Content-Length: " + content.length() + "\r\n" +
                    attributes +
                    "\r\n" +
                    content;

            Log.d(SocketServer.TAG, response.replace("\r", ""));
            outputStream.write(response.getBytes());
        }
    }

    public static class Request {
        // Regular expression pattern for RTSP method.
        public static Pattern regexMethod = Pattern.compile("(\\w+) (\\S+) RTSP", Pattern.CASE_INSENSITIVE);
        // Regular expression pattern for RTSP headers.
        public static Pattern rexegHeader = Pattern.compile("(\\S+):(.+)", Pattern.CASE_INSENSITIVE);
        public HashMap<String, String> headers = new HashMap<>();
        public String method;
        public String uri;

        public static Request parseRequest(BufferedReader inputStream) throws IOException, IllegalStateException, SocketException {
            Request request = new Request();
            String line = inputStream.readLine();

            if (line == null) throw new SocketException("Client disconnected");

            Matcher matcher = regexMethod.matcher(line);
            matcher.find();
            request.method = matcher.group(1);
            request.uri = matcher.group(2);
            while (true) {
                line = inputStream.readLine();
                // A line of three characters or fewer, the empty line included, ends the header
                // block; header names are lowercased, and values keep their leading space.
                if (line != null && line.length() > 3) {
                    matcher = rexegHeader.matcher(line);
                    matcher.find();
                    request.headers.put(matcher.group(1).toLowerCase(Locale.US), matcher.group(2));
                } else if (line == null) {
                    throw new SocketException("Client disconnected");
                } else {
                    return request;
                }
            }
        }
    }
}
