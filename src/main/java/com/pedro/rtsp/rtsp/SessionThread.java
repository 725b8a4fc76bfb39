/*
 * Answers RTSP requests on one client connection, with one method per verb, each filling in and
 * returning the Response it receives. DESCRIBE must come first: it creates this connection's
 * Session, registers it with the server, builds the packetizers and returns an SDP body. SETUP
 * then binds a track to the client's RTP and RTCP ports and starts it, and PLAY lists the track
 * URLs; both answer 455 while no Session exists. TEARDOWN only clears the session's streaming
 * flag, and OPTIONS lists the supported verbs.
 */
package com.pedro.rtsp.rtsp;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionThread extends WorkerThread implements WorkerThread.Action {


    private Session mSession;

    public SessionThread(SocketServer service, Socket client) throws IOException {
        super(service, client);
        // Registers this object as its own Action; the verb methods below implement that
        // interface.
        setAction(this);
    }



    /**
     * These overrides only delegate to WorkerThread and add no behaviour of their own.
     */
    @Override
    public Socket getmClient() {
        return super.getmClient();
    }

    @Override
    public SocketServer getService() {
        return super.getService();
    }

    @Override
    public void run() {
        super.run();
    }

    @Override
    public Action getAction() {
        return super.getAction();
    }

    @Override
    public void setAction(Action action) {
        super.setAction(action);
    }

    @Override
    public SocketServer.Response AuthorizedOPTIONS(SocketServer.Response r, SocketServer.Request m_request) {
        // Challenges the client for HTTP Basic credentials, using the server name as the realm.
        r.attributes = "WWW-Authenticate: Basic realm=\"" + SocketServer.SERVER_NAME + "\"\r\n";
        r.status = "401 Unauthorized";
        return r;
    }

    @Override
    public SocketServer.Response DEFAULT(SocketServer.Response r, SocketServer.Request m_request) {
        // Any verb without its own handler gets a 400 status.
        Log.e("WorkerThread", "Command unknown: " + m_request);
        r.status = "400 Bad SocketServer.Request";
        return r;
    }

    @Override
    public SocketServer.Response DESCRIBE(SocketServer.Response r, SocketServer.Request m_request) {
        try {
            // Each DESCRIBE creates a fresh Session, replacing any earlier one held by this
            // connection.
            mSession = handleRequest(m_request.uri, getmClient());
            // The worker thread must be set before syncConfigure and getSessionDescription,
            // because both reach the service through it.
            mSession.setWorkerThread(this);
            getService().put(mSession);
            mSession.syncConfigure();
            String body = (mSession.getSessionDescription());

            System.out.println();
            // Content-Base is built from the address and port this socket is bound to locally, not
            // from the client's address.
            r.attributes = "Content-Base: rtsp://" + getmClient().getLocalAddress().getHostAddress()
                    + ":" + getmClient().getLocalPort() + "/\r\n"
                    + "Content-Type: application/sdp\r\n";
            r.content = body;

            r.status = "200 OK";

        } catch (IOException e) {
            e.printStackTrace();
        }
        return r;
    }

    @Override
    public SocketServer.Response OPTIONS(SocketServer.Response r, SocketServer.Request m_request) {
        r.attributes = "Public: DESCRIBE,SETUP,TEARDOWN,PLAY,PAUSE\r\n";
        r.status = "200 OK";
        return r;
    }

    @Override
    public SocketServer.Response PAUSE(SocketServer.Response r, SocketServer.Request m_request) {
        r.status = "200 OK";
        return r;
    }

    @Override
    public SocketServer.Response PLAY(SocketServer.Response r, SocketServer.Request m_request) {
        // PLAY before DESCRIBE has no session to play, so it is refused with 455.
        if (mSession == null) {
            r.status = "455 Method Not Valid in This State";
            return r;
        }
        // Each existing track appends a url entry followed by a comma, so with both tracks the
        // header reads url=.../trackID=0;seq=0,url=.../trackID=1;seq=0, before trimming.
        String requestAttributes = "RTP-Info: ";
        if (mSession.trackExists(0))
            requestAttributes += "url=rtsp://" + getmClient().getLocalAddress().getHostAddress()
            + ":" + getmClient().getLocalPort() + "/trackID=" + 0 + ";seq=0,";

        if (mSession.trackExists(1))
            requestAttributes += "url=rtsp://" + getmClient().getLocalAddress().getHostAddress()
            + ":" + getmClient().getLocalPort() + "/trackID=" + 1 + ";seq=0,";

        // The substring drops the trailing comma; the Session id is the same fixed string that
        // SETUP returns.
        r.attributes = requestAttributes.substring(0, requestAttributes.length()-1) + "\r\nSession: " + "1185d20035702ca" + "" + "\r\n";
        r.status = "200 OK";
        return r;
    }

    @Override
    public SocketServer.Response SETUP(SocketServer.Response r, SocketServer.Request m_request) {
        try {
            if (mSession == null) {
                r.status = "455 Method Not Valid in This State";
                return r;
            }

            // The track id comes from the URI, so .../trackID=1 gives 1; \w also matches letters,
            // which parseInt rejects, and that exception is turned into 400 below.
            Pattern p = Pattern.compile("trackID=(\\w+)", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(m_request.uri);

            int trackId = 0;

            if (!m.find()) {
                r.status = "400 Bad SocketServer.Request";
                return r;
            }

            trackId = Integer.parseInt(m.group(1));

            if (!mSession.trackExists(trackId)) {
                r.status = "404 Not Found";
                return r;
            }

            // Parse the transport header
            p = Pattern.compile("client_port=(\\d+)(?:-(\\d+))?",
                    Pattern.CASE_INSENSITIVE);
            // The header is looked up under the lowercase key "transport".
            Object transport = m_request.headers.get("transport");
            // A missing header is matched as an empty string, so find fails and the track's
            // current destination ports are used.
            m = p.matcher(transport != null ? (CharSequence) transport : "");

            int rtpPort = 0, rtcpPort = 0;

            // If no client ports were specified in the SETUP request, use the
            // track's destination ports
            if (!m.find()) {
                int[] ports = mSession.getTrack(trackId).getDestinationPorts();
                rtpPort = ports[0];
                rtcpPort = ports[1];
            }

            // If client ports were provided in the SETUP request, include them
            // in the response
            else {
                rtpPort = Integer.parseInt(m.group(1));

                // client_port=5000 alone gives RTCP port 5001, while client_port=5000-5003 gives
                // 5003.
                if (m.group(2) == null) {
                    // no RTCP ports so use RTP port + 1
                    rtcpPort = rtpPort + 1;
                } else
                    rtcpPort = Integer.parseInt(m.group(2));
            }

            // The SSRC and the local ports are read here; src supplies the server_port pair in the
            // reply.
            int ssrc = mSession.getTrack(trackId).getSSRC();
            int[] src = mSession.getTrack(trackId).getLocalPorts();
            String destination = mSession.getDestination();

            // The ports are stored before syncStart, which then calls the track's destination
            // update.
            mSession.getTrack(trackId).setDestinationPorts(rtpPort, rtcpPort);

            // Comparing the service's streaming flag before and after syncStart posts message 0
            // only when it changes from false to true.
            boolean streaming = getService().isStreaming();

            mSession.syncStart(trackId);

            // notify the service when streaming has just started
            if (!streaming && getService().isStreaming()) {
                getService().postMessage(0);
            }

            // The destination is resolved to choose multicast or unicast, and the SSRC is written
            // in hex, e.g. 305419896 becomes 12345678.
            r.attributes = "Transport: RTP/AVP/UDP;"
                    + (InetAddress.getByName(destination).isMulticastAddress() ? "multicast"
                    : "unicast") + ";destination="
                    + mSession.getDestination() + ";client_port="
                    + rtpPort + "-" + rtcpPort + ";server_port="
                    + src[0] + "-" + src[1] + ";ssrc="
                    + Integer.toHexString(ssrc) + ";mode=play"
                    + "\r\n" + "Session: " + "1185d20035702ca" + "\r\n"
                    + "Cache-Control: no-cache\r\n";
            r.status = "200 OK";

        } catch (IOException e) {
            e.printStackTrace();

        } catch (NumberFormatException e) {
            // A non-numeric track id or port ends up here with 400; port values are not
            // range-checked.
            r.status = "400 Bad SocketServer.Request";
        }
        return r;
    }

    @Override
    public SocketServer.Response TEARDOWN(SocketServer.Response r, SocketServer.Request m_request) {
        // TEARDOWN does not call Session.stop; it only clears the streaming flag.
        r.status = "200 OK";
        if (mSession != null) {
            mSession.setStreaming(false);
        }
        return r;
    }

    public Session handleRequest(String uri, Socket client)
            throws IllegalStateException, IOException {
        // The client socket is passed in, but the Session keeps only the URI.
        Session session = new Session(uri, client);

        // Origin is this server's local address and destination is the client's remote address; on
        // a new Session the destination is always null, so the null check always passes.
        String destination = client.getLocalAddress().getHostAddress();
        session.setOrigin(destination);
        if (session.getDestination() == null) {
            session.setDestination(client.getInetAddress().getHostAddress());
        }

        return session;
    }

    /**
     * Hands the request to the base class's processRequest unchanged.
     */
    public SocketServer.Response handleRequest(SocketServer.Request m_request) throws IllegalStateException, IOException {
        return super.processRequest(m_request);
    }

}
