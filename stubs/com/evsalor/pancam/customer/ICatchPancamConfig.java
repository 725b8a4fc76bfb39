// Stand-in for the action camera vendor SDK's global config: the decoder output codecs.
package com.evsalor.pancam.customer;

public class ICatchPancamConfig {
    private static final ICatchPancamConfig INSTANCE = new ICatchPancamConfig();
    private int imageCodec;
    private int videoCodec;

    public static ICatchPancamConfig getInstance() {
        return INSTANCE;
    }

    public void setOutputCodec(int imageCodec, int videoCodec) {
        this.imageCodec = imageCodec;
        this.videoCodec = videoCodec;
    }
}
