// Stand-in for the action camera vendor SDK's native image renderer binding (its native library is not shipped).
package com.evsalor.pancam.core.jni;

import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;

public class JPancamImage {
    static {
        NativeLibraryLoader.loadLibrary();
    }

    public static native boolean enableRender_Jni(int sessionID, int surfaceID)
            throws IchInvalidSessionException, IchInvalidArgumentException;

    public static native int enableGLRender_Jni(int sessionID, int drawMode)
            throws IchInvalidSessionException, IchInvalidArgumentException;

    public static native boolean update_Jni(int sessionID, int format, int w, int h, byte[] data, int len, float focalDistance)
            throws IchInvalidArgumentException;

    public static native boolean clear_Jni(int sessionID);
}
