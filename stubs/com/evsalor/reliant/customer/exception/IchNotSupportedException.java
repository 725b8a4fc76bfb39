// Stand-in for the action camera vendor SDK's checked exception IchNotSupportedException.
package com.evsalor.reliant.customer.exception;

public class IchNotSupportedException extends Exception {
    public IchNotSupportedException(String message) {
        super(message);
    }
}
