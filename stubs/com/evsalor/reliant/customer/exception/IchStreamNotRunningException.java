// Stand-in for the action camera vendor SDK's checked exception IchStreamNotRunningException.
package com.evsalor.reliant.customer.exception;

public class IchStreamNotRunningException extends Exception {
    public IchStreamNotRunningException(String message) {
        super(message);
    }
}
