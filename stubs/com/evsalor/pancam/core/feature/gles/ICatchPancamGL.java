// Stand-in for the action camera vendor SDK's GL render handle.
package com.evsalor.pancam.core.feature.gles;

import com.evsalor.pancam.customer.gl.ICatchIPancamGL;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;

public class ICatchPancamGL implements ICatchIPancamGL {
    private int drawSessionID;

    public ICatchPancamGL(int drawSessionID) {
        this.drawSessionID = drawSessionID;
    }

    public boolean release() throws IchInvalidSessionException {
        if (drawSessionID < 0) throw new IchInvalidSessionException("released");
        drawSessionID = -1;
        return true;
    }

    public void releaseResource() {
        drawSessionID = -1;
    }
}
