// Stand-in for the action camera vendor SDK's image render interface.
package com.evsalor.pancam.customer;

import com.evsalor.pancam.customer.type.ICatchGLImage;
import com.evsalor.pancam.customer.type.ICatchGLImageRaw;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;

public interface ICatchIPancamImage extends ICatchIPancamRender {
    boolean update(ICatchGLImage image) throws IchInvalidArgumentException;

    boolean update(ICatchGLImage image, float focalDistance) throws IchInvalidArgumentException;

    boolean update(ICatchGLImageRaw image) throws IchInvalidArgumentException;

    boolean update(ICatchGLImageRaw image, float focalDistance) throws IchInvalidArgumentException;

    boolean clear();
}
