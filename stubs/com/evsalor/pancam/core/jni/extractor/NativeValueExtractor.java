// Stand-in for the action camera vendor SDK's reader of native call results, here plain text values.
package com.evsalor.pancam.core.jni.extractor;

public class NativeValueExtractor {
    public static int extractNativeIntValue(String value) throws Exception {
        return Integer.parseInt(value.trim());
    }

    public static boolean extractNativeBoolValue(String value) throws Exception {
        return Boolean.parseBoolean(value.trim());
    }

    public static String extractNativeStringValue(String value) throws Exception {
        if (value == null) throw new IllegalArgumentException("no native value");
        return value;
    }
}
