// Stand-in for the action camera vendor SDK's video format type with its codec-specific data.
package com.evsalor.reliant.customer.type;

import java.util.Arrays;

public class ICatchVideoFormat {
    private final int codec;
    private final int streamNo;
    private byte[] csd0;
    private byte[] csd1;

    public ICatchVideoFormat(int codec, int streamNo) {
        this.codec = codec;
        this.streamNo = streamNo;
    }

    public int getStreamNo() {
        return streamNo;
    }

    public void setCsd_0(byte[] data, int size) {
        csd0 = Arrays.copyOf(data, size);
    }

    public void setCsd_1(byte[] data, int size) {
        csd1 = Arrays.copyOf(data, size);
    }
}
