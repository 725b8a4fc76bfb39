// Stand-in for the action camera vendor SDK's checked exception IchInvalidArgumentException.
package com.evsalor.reliant.customer.exception;

public class IchInvalidArgumentException extends Exception {
    public IchInvalidArgumentException(String message) {
        super(message);
    }
}
