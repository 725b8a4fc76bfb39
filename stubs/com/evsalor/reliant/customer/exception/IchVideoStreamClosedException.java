// Stand-in for the action camera vendor SDK's checked exception IchVideoStreamClosedException.
package com.evsalor.reliant.customer.exception;

public class IchVideoStreamClosedException extends Exception {
    public IchVideoStreamClosedException(String message) {
        super(message);
    }
}
