// Stand-in for the action camera vendor SDK's checked exception IchGLFormatNotSupportedException.
package com.evsalor.pancam.customer.exception;

public class IchGLFormatNotSupportedException extends Exception {
    public IchGLFormatNotSupportedException(String message) {
        super(message);
    }
}
