// Stand-in for the action camera vendor SDK's checked exception IchTransportException.
package com.evsalor.reliant.customer.exception;

public class IchTransportException extends Exception {
    public IchTransportException(String message) {
        super(message);
    }
}
