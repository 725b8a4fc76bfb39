// Stand-in for the action camera vendor SDK's render interface.
package com.evsalor.pancam.customer;

import com.evsalor.pancam.customer.gl.ICatchIPancamGL;
import com.evsalor.pancam.customer.stream.ICatchIStreamProvider;
import com.evsalor.pancam.customer.surface.ICatchISurfaceContext;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.evsalor.reliant.customer.exception.IchPermissionDeniedException;

public interface ICatchIPancamRender {
    boolean enableRender(ICatchISurfaceContext surface);

    ICatchIPancamGL enableGLRender();

    ICatchIPancamGL enableGLRender(int drawMode);

    ICatchIStreamProvider disableRender() throws IchInvalidSessionException, IchPermissionDeniedException;
}
