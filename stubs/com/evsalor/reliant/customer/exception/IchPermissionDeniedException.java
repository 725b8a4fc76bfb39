// Stand-in for the action camera vendor SDK's checked exception IchPermissionDeniedException.
package com.evsalor.reliant.customer.exception;

public class IchPermissionDeniedException extends Exception {
    public IchPermissionDeniedException(String message) {
        super(message);
    }
}
