package app.rtmp;

/** Receiver of server events; SocketAcceptor keeps one but raises none yet. */
public interface EventSink {
}
