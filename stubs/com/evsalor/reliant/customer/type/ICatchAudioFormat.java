// Stand-in for the action camera vendor SDK's audio format type.
package com.evsalor.reliant.customer.type;

public class ICatchAudioFormat {
    private final int codec;
    private final int streamNo;

    public ICatchAudioFormat(int codec, int streamNo) {
        this.codec = codec;
        this.streamNo = streamNo;
    }

    public int getStreamNo() {
        return streamNo;
    }
}
