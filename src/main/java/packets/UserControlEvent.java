package packets;

/** RtmpConnection.run switches on the ordinal: 4 is a player's SET_BUFFER_LENGTH. */
public enum UserControlEvent {
    STREAM_BEGIN(0), STREAM_EOF(1), STREAM_DRY(2), STREAM_IS_RECORDED(4), SET_BUFFER_LENGTH(3), PING_REQUEST(6),
    PING_RESPONSE(7);

    public final int value;

    UserControlEvent(int value) {
        this.value = value;
    }
}
