// Stand-in for the action camera vendor SDK's native library loader. The SDK's native libraries are not
// shipped, so a missing library is logged and the native methods stay unbound.
package com.evsalor.pancam.core.jni;

import android.util.Log;

public class NativeLibraryLoader {
    public static void loadLibrary() {
        try {
            System.loadLibrary("panorama_vr");
        } catch (UnsatisfiedLinkError e) {
            Log.w("NativeLibraryLoader", "vendor native library not available", e);
        }
    }
}
