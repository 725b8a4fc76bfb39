// Stand-in for the action camera vendor SDK's checked exception IchAudioStreamClosedException.
package com.evsalor.reliant.customer.exception;

public class IchAudioStreamClosedException extends Exception {
    public IchAudioStreamClosedException(String message) {
        super(message);
    }
}
