// Stand-in for the action camera vendor SDK's format parser: "codec,streamNo,..." text into format objects.
package com.evsalor.pancam.core.jni.extractor;

import com.evsalor.reliant.customer.type.ICatchAudioFormat;
import com.evsalor.reliant.customer.type.ICatchVideoFormat;

public class DataTypeUtil {
    public static ICatchAudioFormat toPartialAudioFormat(String text) {
        String[] parts = text.split(",");
        return new ICatchAudioFormat(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }

    public static ICatchVideoFormat toPartialVideoFormat(String text) {
        String[] parts = text.split(",");
        return new ICatchVideoFormat(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }
}
