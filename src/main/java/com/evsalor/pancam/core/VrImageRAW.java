/*
 * Holds one raw image as byte arrays in a map keyed by plane. Formats 148 and 149 use one packed
 * array of four bytes per pixel, and formats 150 and 151 use separate Y, U and V planes. init must
 * run first: it stores the format and size and allocates the arrays that putData fills and getData
 * returns. Every size comes from calculateDataSize, fed with those stored fields.
 */
package com.evsalor.pancam.core;

import com.evsalor.pancam.core.util.VrLogger;
import com.evsalor.pancam.customer.exception.IchGLFormatNotSupportedException;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;
import com.evsalor.reliant.customer.exception.IchNotSupportedException;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class VrImageRAW {
    /**
     * Map keys: 1 and 2 name the packed array, and 17 to 19 name the three planes.
     */
    public static final int VR_RAW_IMAGE_KEY_A_RGB = 1;
    public static final int VR_RAW_IMAGE_KEY_RGB_A = 2;
    public static final int VR_RAW_IMAGE_KEY_YUV_Y = 17;
    public static final int VR_RAW_IMAGE_KEY_YUV_U = 18;
    public static final int VR_RAW_IMAGE_KEY_YUV_V = 19;
    private int format;
    private int imageW;
    private int imageH;
    private Map<Integer, byte[]> imageData = new HashMap<>();

    public VrImageRAW() {
    }

    /**
     * Returns the stored array itself, so writes into it change the image. A key with no array, or
     * any key before init, throws.
     */
    public byte[] getData(int key) throws IchInvalidArgumentException {
        byte[] data = imageData.get(key);
        if (data != null) {
            return data;
        } else {
            throw new IchInvalidArgumentException("Invalid key, not buffer bounded with image key: " + key);
        }
    }

    /**
     * Computed from the stored format and size, not from the stored array. Before init the format
     * is 0, so this returns 0 for every key.
     */
    public int getDataSize(int key) {
        return calculateDataSize(this.format, key, this.imageW, this.imageH);
    }

    public boolean init(int format, int imageW, int imageH) throws IchInvalidArgumentException, IchGLFormatNotSupportedException {
        if (imageW <= 0 || imageH <= 0) {
            throw new IchInvalidArgumentException("The imageW and imageH must be less or equal than zero.");
        } else {
            this.imageW = imageW;
            this.imageH = imageH;
            this.format = format;
            VrLogger.logI("vrImage_init", "imageW: " + imageW + ", imageH: " + imageH);

            byte[] yData;
            byte[] uData;
            byte[] vData;
            switch (this.format) {
                case 148:
                case 149:
                    // The key is ignored for packed formats, so 0 still yields width * height * 4.
                    yData = new byte[calculateDataSize(format, 0, imageW, imageH)];
                    int key = this.format == 148 ? VR_RAW_IMAGE_KEY_A_RGB : VR_RAW_IMAGE_KEY_RGB_A;
                    // Clearing drops plane arrays left by an earlier planar init, so only the
                    // packed array remains.
                    this.imageData.clear();
                    this.imageData.put(key, yData);
                    return true;
                case 150:
                case 151:
                    int ln = calculateDataSize(format, VR_RAW_IMAGE_KEY_YUV_Y, imageW, imageH);
                    int lu = calculateDataSize(this.format, VR_RAW_IMAGE_KEY_YUV_U, imageW, imageH);
                    int lv = calculateDataSize(this.format, VR_RAW_IMAGE_KEY_YUV_V, imageW, imageH);
                    yData = new byte[ln];
                    uData = new byte[lu];
                    vData = new byte[lv];
                    // Example for a 4x2 image: Y gets 8 bytes, and U and V get 2 each under format
                    // 150 or 4 each under 151.
                    this.imageData.put(VR_RAW_IMAGE_KEY_YUV_Y, yData);
                    this.imageData.put(VR_RAW_IMAGE_KEY_YUV_U, uData);
                    this.imageData.put(VR_RAW_IMAGE_KEY_YUV_V, vData);
                    return true;
                default:
                    throw new IchGLFormatNotSupportedException("This format not supported by VrImage, index: " + this.format);
            }
        }
    }

    public boolean putData(ByteBuffer buffer) throws IchInvalidArgumentException, IchNotSupportedException {
        // len counts the bytes from the buffer's position to its limit. Each plane read advances
        // the position, so later reads pass len minus the bytes already consumed.
        int len = buffer.remaining();
        int lnn;
        switch (this.format) {
            case 148:
                return this.putData(VR_RAW_IMAGE_KEY_A_RGB, buffer, len);
            case 149:
                return this.putData(VR_RAW_IMAGE_KEY_RGB_A, buffer, len);
            case 150:
            case 151:
                lnn = calculateDataSize(this.format, VR_RAW_IMAGE_KEY_YUV_Y, this.imageW, this.imageH);
                int lu = calculateDataSize(this.format, VR_RAW_IMAGE_KEY_YUV_U, this.imageW, this.imageH);
                if (!this.putData(VR_RAW_IMAGE_KEY_YUV_Y, buffer, len)) {
                    return false;
                } else if (!this.putData(VR_RAW_IMAGE_KEY_YUV_U, buffer, len - lnn)) {
                    return false;
                } else {
                    if (this.format == 151) {
                        // V is read again from the start of the chroma plane
                        buffer.position(buffer.position() - lu);
                    } else {
                        // Under format 150 V follows U, so both the Y and U sizes are subtracted
                        // from the original count.
                        lnn += lu;
                    }

                    if (!this.putData(VR_RAW_IMAGE_KEY_YUV_V, buffer, len - lnn)) {
                        return false;
                    } else {
                        return true;
                    }
                }
            default:
                throw new IchNotSupportedException("The image format is not supported by evsalor VR SDK");
        }
    }

    /**
     * Reads calcLen bytes into the keyed array. The exception is when len is exactly one less than
     * calcLen; then only len bytes are read and the last byte keeps its old value. Example: with
     * calcLen 8, len 20 reads 8, len 7 reads 7, and len 6 throws.
     */
    public boolean putData(int key, ByteBuffer buffer, int len) throws IchInvalidArgumentException {
        int calcLen = calculateDataSize(this.format, key, this.imageW, this.imageH);
        if (calcLen > len + 1) {
            throw new IchInvalidArgumentException("The buffer does not contains enough data.");
        } else {
            if (calcLen != len + 1) {
                len = calcLen;
            }

            byte[] data = (byte[])this.imageData.get(key);
            if (data == null) {
                throw new IchInvalidArgumentException("Invalid key, not buffer bounded with image key: " + key);
            } else {
                buffer.get(data, 0, len);
                return true;
            }
        }
    }

    /**
     * Packed formats take four bytes per pixel whatever the key. For planar formats, Y takes one
     * byte per pixel, and U or V take width * height divided by 4 (format 150) or by 2 (other
     * formats), truncated; any other key gives 0. Example: 3x3 under 150 gives Y 9 and U 9 / 4 =
     * 2.25, cut to 2.
     */
    private int calculateDataSize(int format, int key, int imageW, int imageH) {
        byte rate;
        if (format != 148 && format != 149) {
            if (key == VR_RAW_IMAGE_KEY_YUV_Y) {
                return imageW * imageH;
            } else {
                rate = (byte)(format == 150 ? 4 : 2);
                if (key != VR_RAW_IMAGE_KEY_YUV_U && key != VR_RAW_IMAGE_KEY_YUV_V) {
                    return 0;
                } else {
                    double a = imageW * imageH / (double)rate;
                    return (int)a;
                }
            }
        } else {
            rate = 4;
            return imageW * imageH * rate;
        }
    }
}
