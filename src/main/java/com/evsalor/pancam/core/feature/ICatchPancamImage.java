package com.evsalor.pancam.core.feature;

import android.graphics.Bitmap;

import com.evsalor.pancam.core.feature.gles.ICatchPancamGL;
import com.evsalor.pancam.core.jni.JPancamImage;
import com.evsalor.pancam.customer.ICatchIPancamImage;
import com.evsalor.pancam.customer.gl.ICatchIPancamGL;
import com.evsalor.pancam.customer.stream.ICatchIStreamProvider;
import com.evsalor.pancam.customer.surface.ICatchISurfaceContext;
import com.evsalor.pancam.customer.type.ICatchGLImage;
import com.evsalor.pancam.customer.type.ICatchGLImageRaw;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.evsalor.reliant.customer.exception.IchPermissionDeniedException;

import java.nio.ByteBuffer;

/**
 * class implementation for ICatchIPancamImage
 */
public final class ICatchPancamImage implements ICatchIPancamImage {
    /**
     * Set by enableGLRender. It stays null while no GL renderer exists or the native call failed.
     */
    private ICatchPancamGL pancamGL;

    /**
     * session id from JNI related caller
     */
    private int sessionID;


    public ICatchPancamImage(int sessionID){
        this.sessionID = sessionID;
    }


    /**
     * release all VR image resource
     *
     * @return true if success, false if failed.
     */
    @Override
    public boolean clear(){
        // Delegates to native code for this session. No Java-side state is reset here.
        return JPancamImage.clear_Jni(this.sessionID);
    }

    /**
     * not supported
     */
    @Override
    public ICatchIStreamProvider disableRender()
            throws IchInvalidSessionException,IchPermissionDeniedException{
        throw new IchPermissionDeniedException("this operation not supported.");
    }

    /**
     * enable GL renderer
     *
     * @return the related IchPancamGL object while success , or null
     */
    @Override
    public ICatchIPancamGL enableGLRender(){
        // Uses draw mode 1 by default.
        return enableGLRender(1);
    }

    /**
     * enable Video renderer (Surface)
     *
     * @param surface the render surface
     * @return true if success, false if failed.
     */
    @Override
    public boolean enableRender(ICatchISurfaceContext surface){
        // Any existing GL renderer is torn down before the surface renderer is enabled. Session
        // and argument errors are logged and reported as false.
        try{
            if(this.pancamGL != null){
                // Swallows a failure of release so that releaseResource still runs.
                try{
                    this.pancamGL.release();
                }catch (Exception e){
                    e.printStackTrace();
                }
                this.pancamGL.releaseResource();
            }

            return JPancamImage.enableRender_Jni(this.sessionID, surface.getSurfaceID());
        }catch (IchInvalidSessionException e){
            e.printStackTrace();
        }catch (IchInvalidArgumentException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Frees GL resources but keeps the reference, so a later enableGLRender releases it again.
     */
    public void releaseResource(){
        if(this.pancamGL != null){
            this.pancamGL.releaseResource();
        }
        return;
    }

    /**
     * update picture for rendering, with dft focalDistance value.
     *
     * @param newImage image to be rendered
     * @return true if success, false if failed.
     * @throws IchInvalidArgumentException
     */
    @Override
    public boolean update(ICatchGLImage newImage) throws IchInvalidArgumentException {
        // A focal distance of 0.0F is passed.
        return update(newImage, 0.0F);
    }

    @Override
    public ICatchIPancamGL enableGLRender(int drawMode){
        // Only one GL renderer is kept. The previous one is released and dropped before a new one
        // is requested.
        if(this.pancamGL != null) {
            try{
                this.pancamGL.release();
            }catch (Exception e){
                e.printStackTrace();
            }
            this.pancamGL.releaseResource();
            this.pancamGL = null;
        }

        try {
            int drawSessionID = JPancamImage.enableGLRender_Jni(this.sessionID, drawMode);
            // A negative draw session id means failure, and the method then returns null.
            if (drawSessionID >= 0) {
                this.pancamGL = new ICatchPancamGL(drawSessionID);
            }
        }catch (IchInvalidSessionException e){
            e.printStackTrace();
        }catch (IchInvalidArgumentException e){
            e.printStackTrace();
        }
        return this.pancamGL;
    }

    /**
     * update picture for rendering, with the given focalDistance value
     *
     * @param newImage image to be rendered
     * @param focalDistance focal distance
     * @return true if success, false if failed.
     * @throws IchInvalidArgumentException
     */
    @Override
    public boolean update(ICatchGLImage newImage, float focalDistance) throws IchInvalidArgumentException{
        if(newImage != null && newImage.getPicture() != null){
            Bitmap bitmap = newImage.getPicture();
            // Copies the bitmap's pixels into a heap buffer so its backing array can be handed to
            // native code.
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(buffer);
            byte[] data = buffer.array();
            int IMAGE_FORMAT_RGBA = 149;
            // Four bytes per pixel, e.g. 1920x960 gives 7372800.
            int len = bitmap.getWidth() * bitmap.getHeight() * 4;
            return JPancamImage.update_Jni(this.sessionID, IMAGE_FORMAT_RGBA, bitmap.getWidth(), bitmap.getHeight(),
                    data, len, focalDistance);
        }else{
            throw new IchInvalidArgumentException("The image should not null.");
        }
    }


    /**
     * update picture for rendering, with dft focalDistance value.
     *
     * @param newImage image to be rendered
     * @return true if success, false if failed.
     * @throws IchInvalidArgumentException
     */
    @Override
    public boolean update(ICatchGLImageRaw newImage) throws IchInvalidArgumentException{
        return update(newImage, 0.0F);
    }

    /**
     * update picture for rendering, with the given focalDistance value
     *
     * @param newImage image to be rendered
     * @param focalDistance focal distance
     * @return true if success, false if failed.
     * @throws IchInvalidArgumentException
     */
    @Override
    public boolean update(ICatchGLImageRaw newImage, float focalDistance) throws IchInvalidArgumentException{
        if(newImage != null){
            // The length is width*height*4 whatever format the raw image carries.
            int len = newImage.getImageW()*newImage.getImageH() * 4;
            return JPancamImage.update_Jni(this.sessionID, newImage.getFormat(),
                    newImage.getImageW(), newImage.getImageH(),
                    newImage.getBuffer(), len,
                    focalDistance);
        }else{
            throw new IchInvalidArgumentException("The image should not null.");
        }
    }

}
