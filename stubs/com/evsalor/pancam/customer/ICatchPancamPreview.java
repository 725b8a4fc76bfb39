// Stand-in for the action camera vendor SDK's preview: it renders the camera stream into the enabled surface
// context. No camera stream is decoded here; the stand-in keeps the stream state and the render target.
package com.evsalor.pancam.customer;

import com.evsalor.pancam.customer.stream.ICatchStreamParam;
import com.evsalor.pancam.customer.surface.ICatchISurfaceContext;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.evsalor.reliant.customer.exception.IchNotSupportedException;

public class ICatchPancamPreview {
    private final ICatchPancamSession session;
    private ICatchISurfaceContext surfaceContext;
    private ICatchStreamParam streamParam;

    ICatchPancamPreview(ICatchPancamSession session) {
        this.session = session;
    }

    public boolean enableRender(ICatchISurfaceContext surfaceContext) {
        this.surfaceContext = surfaceContext;
        return surfaceContext != null && surfaceContext.getSurface() != null;
    }

    public void disableRender() {
        surfaceContext = null;
    }

    public boolean start(ICatchStreamParam param) throws IchInvalidSessionException, IchNotSupportedException {
        if (!session.isPrepared()) throw new IchInvalidSessionException("session not prepared");
        if (surfaceContext == null) return false;
        if (!session.supportsCodec(param.codec)) throw new IchNotSupportedException("codec not supported: " + param.codec);
        streamParam = param;
        return true;
    }

    public void stop() {
        streamParam = null;
    }
}
