// Stand-in for the action camera vendor SDK's checked exception IchTryAgainException.
package com.evsalor.reliant.customer.exception;

public class IchTryAgainException extends Exception {
    public IchTryAgainException(String message) {
        super(message);
    }
}
