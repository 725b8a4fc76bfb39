// Stand-in for the action camera vendor SDK's checked exception IchBufferTooSmallException.
package com.evsalor.reliant.customer.exception;

public class IchBufferTooSmallException extends Exception {
    public IchBufferTooSmallException(String message) {
        super(message);
    }
}
