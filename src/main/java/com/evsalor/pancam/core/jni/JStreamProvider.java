/*
 * Exposes a native stream provider as static methods. Each private native call returns a String
 * reply, which NativeValueExtractor decodes into a bool, int or string, and decoding can raise
 * typed exceptions. Each public wrapper rethrows a chosen set of those exceptions and swallows any
 * other, printing its trace and returning false or null instead. For format queries, DataTypeUtil
 * builds a partial audio or video format from the decoded string. For video, __fill_video_csd_info
 * then fetches two extra codec data blocks for the stream before the format is returned.
 */
package com.evsalor.pancam.core.jni;

import com.evsalor.pancam.core.jni.extractor.DataTypeUtil;
import com.evsalor.pancam.core.jni.extractor.NativeValueExtractor;
import com.evsalor.reliant.customer.exception.IchAudioStreamClosedException;
import com.evsalor.reliant.customer.exception.IchBufferTooSmallException;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.evsalor.reliant.customer.exception.IchStreamNotRunningException;
import com.evsalor.reliant.customer.exception.IchTransportException;
import com.evsalor.reliant.customer.exception.IchTryAgainException;
import com.evsalor.reliant.customer.exception.IchVideoStreamClosedException;
import com.evsalor.reliant.customer.type.ICatchAudioFormat;
import com.evsalor.reliant.customer.type.ICatchVideoFormat;

import java.util.LinkedList;
import java.util.List;

public class JStreamProvider {
    static {
        NativeLibraryLoader.loadLibrary();
    }
    
    /**
     * Asks native code to fill two 255-byte arrays, each reply giving the count of valid bytes.
     * Only a positive count is copied into the format; a zero or negative count skips that setter.
     * Returns false when decoding raises an exception other than the three rethrown types.
     */
    private static boolean __fill_video_csd_info(int sessionID, int streamNo, ICatchVideoFormat videoFormat) 
            throws IchInvalidSessionException, IchTransportException, IchStreamNotRunningException{
        byte[] buffer0 = new byte[255];
        byte[] buffer1 = new byte[255];
        
        boolean result ;
        // Both native requests run before either reply is decoded, so an error reply to the first
        // does not stop the second request.
        String ret0 = getVideoFormatCsdA(sessionID, streamNo, buffer0);
        String ret1 = getVideoFormatCsdB(sessionID, streamNo, buffer1);
        
        try{
            int size = NativeValueExtractor.extractNativeIntValue(ret0);
            if(size > 0){
                videoFormat.setCsd_0(buffer0, size);
            }
            
            size = NativeValueExtractor.extractNativeIntValue(ret1);
            if(size > 0){
                videoFormat.setCsd_1(buffer1, size);
            }
            result = true;
        } catch (IchTransportException e) {
            throw e;
        } catch (IchInvalidSessionException e) {
            throw e;
        } catch (IchStreamNotRunningException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    private static native String containsAudioStream(int sessionID);

    private static native String containsVideoStream(int sessionID);

    private static native String getAudioFormat(int sessionID, int streamNo);

    private static native String getNextAudioFrame(int sessionID, int streamNo, byte[] buffer);

    private static native String getNextVideoFrame(int sessionID, int streamNo, byte[] buffer);

    private static native String getVideoFormat(int sessionID, int streamNo);

    private static native String getVideoFormatCsdA(int sessionID, int streamNo, byte[] buffer);

    private static native String getVideoFormatCsdB(int sessionID, int streamNo, byte[] buffer);

    private static native String getVideoFormats(int sessionID);

    private static native String removeStreamProvider(int sessionID);

    public static boolean containsAudioStream_Jni(int sessionID) throws IchInvalidSessionException, IchTransportException, IchStreamNotRunningException {
        // Stays false when decoding fails with an exception outside the three rethrown types.
        boolean result = false;
        String ret = containsAudioStream(sessionID);
        try {
            result = NativeValueExtractor.extractNativeBoolValue(ret);
        } catch (IchTransportException e) {
            throw e;
        } catch (IchInvalidSessionException e) {
            throw e;
        } catch (IchStreamNotRunningException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean containsVideoStream_Jni(int sessionID) throws IchInvalidSessionException, IchTransportException, IchStreamNotRunningException {
        boolean result = false;
        String ret = containsVideoStream(sessionID);
        try {
            result = NativeValueExtractor.extractNativeBoolValue(ret);
        } catch (IchTransportException e) {
            throw e;
        } catch (IchInvalidSessionException e) {
            throw e;
        } catch (IchStreamNotRunningException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static ICatchAudioFormat getAudioFormat_Jni(int sessionID, int streamNo) throws IchInvalidSessionException, IchTransportException, IchStreamNotRunningException {
        ICatchAudioFormat result = null;
        String ret = getAudioFormat(sessionID, streamNo);
        try {
            String e = NativeValueExtractor.extractNativeStringValue(ret);
            ICatchAudioFormat tmp = DataTypeUtil.toPartialAudioFormat(e);
            // A string that DataTypeUtil cannot turn into a format gives null without an
            // exception.
            if (tmp == null) {
                return null;
            }
            result = tmp;
        } catch (IchTransportException e) {
            throw e;
        } catch (IchInvalidSessionException e) {
            throw e;
        } catch (IchStreamNotRunningException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Queries only stream 0, so the list holds at most one format. Null is returned when that
     * format cannot be built or when an exception is swallowed.
     */
    public static List<ICatchAudioFormat> getAudioFormats_Jni(int sessionID) throws IchInvalidSessionException, IchTransportException, IchStreamNotRunningException {
        LinkedList<ICatchAudioFormat> audioFormats = null;
        String ret = getAudioFormat(sessionID, 0);
        try {
            String e = NativeValueExtractor.extractNativeStringValue(ret);
            ICatchAudioFormat tmp = DataTypeUtil.toPartialAudioFormat(e);
            if (tmp == null) {
                return null;
            }
            audioFormats = new LinkedList<ICatchAudioFormat>();
            audioFormats.add(tmp);
        } catch (IchTransportException e) {
            throw e;
        } catch (IchInvalidSessionException e) {
            throw e;
        } catch (IchStreamNotRunningException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return audioFormats;
    }

    /**
     * Native code writes the frame bytes into the caller's array; the return value is the decoded
     * reply string, not those bytes. Besides the three exceptions shared with the other wrappers,
     * try-again, buffer-too-small and audio-stream-closed exceptions also pass through. Any other
     * exception returns null.
     */
    public static String getNextAudioFrame_Jni(int sessionID, int streamNo, byte[] audioFrame) throws IchInvalidSessionException, IchTransportException, IchBufferTooSmallException, IchTryAgainException, IchStreamNotRunningException, IchAudioStreamClosedException {
        String result = null;
        result = getNextAudioFrame(sessionID, streamNo, audioFrame);

        try {
            result = NativeValueExtractor.extractNativeStringValue(result);
        } catch (IchTransportException e) {
            throw e;
        } catch (IchTryAgainException e) {
            throw e;
        } catch (IchInvalidSessionException e) {
            throw e;
        } catch (IchBufferTooSmallException e) {
            throw e;
        } catch (IchStreamNotRunningException e) {
            throw e;
        } catch (IchAudioStreamClosedException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Mirrors the audio frame read, with the video-stream-closed exception passed through in place
     * of the audio one.
     */
    public static String getNextVideoFrame_Jni(int sessionID, int streamNo, byte[] videoFrame) throws IchInvalidSessionException, IchTransportException, IchBufferTooSmallException, IchTryAgainException, IchStreamNotRunningException, IchVideoStreamClosedException {
        String result = null;
        result = getNextVideoFrame(sessionID, streamNo, videoFrame);
        try {
            result = NativeValueExtractor.extractNativeStringValue(result);
        } catch (IchTransportException e) {
            throw e;
        } catch (IchTryAgainException e) {
            throw e;
        } catch (IchInvalidSessionException e) {
            throw e;
        } catch (IchBufferTooSmallException e) {
            throw e;
        } catch (IchStreamNotRunningException e) {
            throw e;
        } catch (IchVideoStreamClosedException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    public static ICatchVideoFormat getVideoFormat_Jni(int sessionID, int streamNo) throws IchInvalidSessionException, IchTransportException, IchStreamNotRunningException {
        ICatchVideoFormat result = null;
        // Stays null unless both the partial format and its codec data are obtained. A swallowed
        // exception also leaves it null.
        String ret = getVideoFormat(sessionID, streamNo);
        try {
            String e = NativeValueExtractor.extractNativeStringValue(ret);
            ICatchVideoFormat tmp = DataTypeUtil.toPartialVideoFormat(e);
            if (tmp == null) {
                return null;
            }
            
            if(!__fill_video_csd_info(sessionID, streamNo, tmp)){
                return null;
            }
            result = tmp;
        } catch (IchTransportException e) {
            throw e;
        } catch (IchInvalidSessionException e) {
            throw e;
        } catch (IchStreamNotRunningException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static List<ICatchVideoFormat> getVideoFormats_Jni(int sessionID) throws IchInvalidSessionException, IchTransportException, IchStreamNotRunningException {
        LinkedList<ICatchVideoFormat> videoFormats = null;
        String ret = getVideoFormats(sessionID);
        try {
            String e = NativeValueExtractor.extractNativeStringValue(ret);

            // The reply lists one format per token separated by "##", and the tokens are parsed in
            // order.
            String[] tokens = e.split("##");
            videoFormats = new LinkedList<ICatchVideoFormat>();

            for(String token : tokens) {
                ICatchVideoFormat tmp = DataTypeUtil.toPartialVideoFormat(token);
                // A single token that fails to parse, or whose codec data fails, discards the
                // whole list and returns null rather than a partial list.
                if (tmp == null) {
                    return null;
                }
                
                // Codec data is fetched by the stream number parsed from the token, not by list
                // position.
                if(!__fill_video_csd_info(sessionID, tmp.getStreamNo(), tmp)){
                    return null;
                }
                videoFormats.add(tmp);
            }

        } catch (IchTransportException e) {
            throw e;
        } catch (IchInvalidSessionException e) {
            throw e;
        } catch (IchStreamNotRunningException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return videoFormats;
    }

    /**
     * Unlike the other wrappers, this one declares no exceptions. Every decoding exception,
     * including session and transport ones, is swallowed and reported as false.
     */
    public static boolean removeStreamProvider_Jni(int sessionID) {
        boolean result = false;
        String ret = removeStreamProvider(sessionID);

        try {
            result = NativeValueExtractor.extractNativeBoolValue(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
