package app.rtmp;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public abstract class SocketAcceptor {
    public ArrayList connections;
    public EventSink eventSink;
    public int port;

    public abstract void acceptSocket(Socket socket) throws IOException;
}
