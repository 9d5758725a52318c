/*
 * Checked exception for a malformed server address; callers must catch or declare it, and it
 * carries a default message, a custom message or a wrapped cause.
 */
package com.evranix.core.socket.util.exception;

public class ServerAddressFormatException extends Exception {
    public ServerAddressFormatException() {
        super("Invalid ServerAddress format");
    }
    public ServerAddressFormatException(String message) {
        super(message);
    }
    /**
     * The detail message becomes the cause's toString, or null when the cause is null.
     */
    public ServerAddressFormatException(Throwable cause) {
        super(cause);
    }
}
