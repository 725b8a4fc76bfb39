// Stand-in for the action camera vendor SDK's session: prepared over a transport, it gives the preview and
// holds the camera's properties (exposure, white balance, zoom, Wi-Fi name and password) by id.
package com.evsalor.pancam.customer;

import com.evsalor.pancam.customer.stream.ICatchStreamParam;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.evsalor.reliant.customer.exception.IchTransportException;
import com.evsalor.reliant.customer.transport.ICatchINETTransport;

import java.util.HashMap;
import java.util.Map;

public class ICatchPancamSession {
    private boolean prepared;
    private final ICatchPancamPreview preview = new ICatchPancamPreview(this);
    private final Map<Integer, Object> properties = new HashMap<>();

    public static ICatchPancamSession createSession() {
        return new ICatchPancamSession();
    }

    public boolean prepareSession(ICatchINETTransport transport) throws IchTransportException {
        transport.prepareTransport(2000);
        prepared = true;
        return true;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean supportsCodec(int codec) {
        return codec == ICatchStreamParam.CODEC_H264 || codec == ICatchStreamParam.CODEC_MJPEG;
    }

    public ICatchPancamPreview getPreview() {
        return preview;
    }

    public synchronized void setProperty(int id, Object value) throws IchInvalidSessionException {
        if (!prepared) throw new IchInvalidSessionException("session not prepared");
        properties.put(id, value);
    }

    public synchronized Object getProperty(int id) throws IchInvalidSessionException {
        if (!prepared) throw new IchInvalidSessionException("session not prepared");
        return properties.get(id);
    }

    public boolean destroySession() {
        preview.stop();
        preview.disableRender();
        prepared = false;
        return true;
    }
}
