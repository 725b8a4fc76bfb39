/*
 * Serves one RTSP client connection on its own thread until the client leaves or a reply cannot be
 * written. Each loop reads a request with SocketServer.Request.parseRequest, checks it against the
 * server's credentials, and dispatches it by method to an Action that fills in the Response. The
 * reply is then written to the socket. The static isAuthorized/processRequest overloads apply the
 * same rules to any server and Action without a thread instance.
 */
package com.pedro.rtsp.rtsp;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

class WorkerThread extends Thread implements Runnable {
    public static final String TAG = "WorkerThread";
    /**
     * Handler used by the instance processRequest; if it is unset, dispatch throws, and run()
     * answers with a 500 reply.
     */
    Action action;
    private final Socket mClient;
    private final OutputStream mOutput;
    private final BufferedReader mInput;

    SocketServer service;

    public WorkerThread(SocketServer server, Socket client) throws IOException {
        // Reads the client's bytes with the platform default charset.
        mInput = new BufferedReader(new InputStreamReader(client.getInputStream()));
        mOutput = client.getOutputStream();
        mClient = client;
        service = server;
    }
    public WorkerThread(SocketServer server, Socket client, Action action) throws IOException {
        mInput = new BufferedReader(new InputStreamReader(client.getInputStream()));
        mOutput = client.getOutputStream();
        mClient = client;
        service = server;
        setAction(action);

    }
    /**
     * When credentials are configured, the token after the last space of the Authorization header
     * must equal Base64("user:pass") with no line wrap. For user "a" and pass "b", the header
     * "Basic YTpi" passes; a missing or empty header fails.
     */
    private boolean isAuthorized(SocketServer.Request request) {
        Object auth = request.headers.get("authorization");
        if (getService().getmUsername() == null || getService().getmPassword() == null || getService().getmUsername().isEmpty()) {
            return true;
        } else if (auth == null || ((String) auth).isEmpty()) {
            return false;
        } else {
            String token = ((String) auth).substring(((String) auth).lastIndexOf(" ") + 1);
            if (token.equals(Base64.encodeToString((getService().getmUsername() + ":" + getService().getmPassword()).getBytes(), Base64.NO_WRAP))) {
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * Same rule as the instance check, but against the given server's credentials.
     */
    public static boolean isAuthorized(SocketServer server, SocketServer.Request request) {
        Object auth = request.headers.get("authorization");
        if (server.getmUsername() == null || server.getmPassword() == null || server.getmUsername().isEmpty()) {
            return true;
        } else if (auth == null || ((String) auth).isEmpty()) {
            return false;
        } else {
            String token = ((String) auth).substring(((String) auth).lastIndexOf(" ") + 1);
            if (token.equals(Base64.encodeToString((server.getmUsername() + ":" + server.getmPassword()).getBytes(), Base64.NO_WRAP))) {
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * An unauthorized request goes to AuthorizedOPTIONS unless it is OPTIONS, which is always
     * served. Methods match case-insensitively, and unknown ones go to DEFAULT. The Response is
     * built from the request so send() can echo its CSeq.
     */
    public static SocketServer.Response processRequest(SocketServer server, SocketServer.Request request, Action action)
            throws IllegalStateException, IOException {
        System.out.println("method:" + request.method + " " + request.headers);
        SocketServer.Response response = new SocketServer.Response(request);

        return !isAuthorized(server, request) && !request.method.equalsIgnoreCase("OPTIONS")
                ?
                action.AuthorizedOPTIONS(response, request)
                :
                (request.method.equalsIgnoreCase("DESCRIBE")
                        ?
                        action.DESCRIBE(response, request)
                        :
                (request.method.equalsIgnoreCase("OPTIONS")
                        ?
                        action.OPTIONS(response, request)
                        :
                (request.method.equalsIgnoreCase("SETUP")
                        ?
                        action.SETUP(response, request)
                        :
                (request.method.equalsIgnoreCase("PLAY")
                        ?
                        action.PLAY(response, request)
                        :
                (request.method.equalsIgnoreCase("PAUSE")
                        ?
                        action.PAUSE(response, request)
                        :
                (request.method.equalsIgnoreCase("TEARDOWN")
                        ?
                        action.TEARDOWN(response, request)
                        : action.DEFAULT(response, request)))))));
    }

    /**
     * Instance version of the static dispatch, using this thread's action and service.
     */
    public SocketServer.Response processRequest(SocketServer.Request request)
            throws IllegalStateException, IOException {
        System.out.println("method:" + request.method + " " + request.headers);
        SocketServer.Response response = new SocketServer.Response(request);

        return !isAuthorized(request) && !request.method.equalsIgnoreCase("OPTIONS")
                ?
                getAction().AuthorizedOPTIONS(response, request)
                :
                (request.method.equalsIgnoreCase("DESCRIBE")
                        ?
                        getAction().DESCRIBE(response, request)
                        :
                (request.method.equalsIgnoreCase("OPTIONS")
                        ?
                        getAction().OPTIONS(response, request)
                        :
                (request.method.equalsIgnoreCase("SETUP")
                        ?
                        getAction().SETUP(response, request)
                        :
                (request.method.equalsIgnoreCase("PLAY")
                        ?
                        getAction().PLAY(response, request)
                        :
                (request.method.equalsIgnoreCase("PAUSE")
                        ?
                        getAction().PAUSE(response, request)
                        :
                (request.method.equalsIgnoreCase("TEARDOWN")
                        ?
                        getAction().TEARDOWN(response, request)
                        : getAction().DEFAULT(response, request)))))));
    }


    public void run() {
        Log.i(TAG, "Connection from " + mClient.getInetAddress().getHostAddress());
        SocketServer.Request request = null;
        while (!Thread.interrupted()) {
            SocketServer.Response response = null;

            // Parse the request
            try {
                // An IOException, including the SocketException for a disconnected client, ends
                // the loop. Other exceptions, such as an unmatched request line, produce a 400
                // reply with no Cseq, because Response() has no request.
                request = SocketServer.Request.parseRequest(mInput);
            } catch (IOException e) {
                // The client is gone or the stream failed, stop serving it
                e.printStackTrace();
                break;
            } catch (Exception e) {
                // Cleared so the previous iteration's request is not processed again.
                request = null;
                response = new SocketServer.Response();
                response.status = SocketServer.Response.STATUS_BAD_REQUEST;
            }

            // Do something accordingly like starting the streams, sending a session description
            if (request != null) {
                try {
                    // A handler failure is posted with code 1, the value of ERROR_START_FAILED,
                    // and answered with the default 500 status and the request's CSeq.
                    response = processRequest(request);
                } catch (Exception e) {
                    // This alerts the main thread that something has gone wrong in this thread
                    service.postError(e, 1);
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "An error occurred");
                    e.printStackTrace();
                    response = new SocketServer.Response(request);
                }
            }

            // Only reached when an Action returned null; the request then gets no reply, and the
            // loop reads the next one.
            if (response == null) {
                continue;
            }

            // The client will receive an "INTERNAL SERVER ERROR" if an exception has been thrown at some point
            try {
                // A failed write ends the loop, because the client can no longer be answered.
                response.send(mOutput);
            } catch (IOException e) {
                Log.e(TAG, "Response was not sent properly");
                break;
            }
        }

        try {
            // The socket is closed on every exit from the loop.
            mClient.close();
        } catch (IOException ignore) {
        }

        Log.i(TAG, "Client disconnected");
    }
    /**
     * Each method receives a Response already set to 500 and tied to the request, and returns the
     * Response that run() sends.
     */
    public interface Action {
            SocketServer.Response DESCRIBE(SocketServer.Response response, SocketServer.Request request);
            SocketServer.Response OPTIONS(SocketServer.Response response, SocketServer.Request request);
            SocketServer.Response SETUP(SocketServer.Response response, SocketServer.Request request);
            SocketServer.Response PLAY(SocketServer.Response response, SocketServer.Request request);
            SocketServer.Response PAUSE(SocketServer.Response response, SocketServer.Request request);
            SocketServer.Response TEARDOWN(SocketServer.Response response, SocketServer.Request request);
            SocketServer.Response AuthorizedOPTIONS(SocketServer.Response response, SocketServer.Request request);
            SocketServer.Response DEFAULT(SocketServer.Response response, SocketServer.Request request);
    }


    public Action getAction() {
        return action;
    }

    public SocketServer getService() {
        return service;
    }

    public Socket getmClient() {
        return mClient;
    }

    public void setAction(Action action) {
        this.action = action;
    }
}
