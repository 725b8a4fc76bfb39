// Stand-in for the action camera vendor SDK's checked exception IchInvalidSessionException.
package com.evsalor.reliant.customer.exception;

public class IchInvalidSessionException extends Exception {
    public IchInvalidSessionException(String message) {
        super(message);
    }
}
