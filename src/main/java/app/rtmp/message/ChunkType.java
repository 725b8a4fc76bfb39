package app.rtmp.message;

import java.util.HashMap;

/** The fmt field of a chunk basic header: ordinal = fmt. */
public enum ChunkType {
    TYPE_0_FULL, TYPE_1_RELATIVE_LARGE, TYPE_2_RELATIVE_TIMESTAMP_ONLY, TYPE_3_RELATIVE_SINGLE_BYTE;

    public static final HashMap<Byte, ChunkType> byValue = new HashMap<>();

    static {
        for (ChunkType type : values()) byValue.put((byte) type.ordinal(), type);
    }
}
