package com.evranix.core.socket.util.exception;

/**
 * Checked exception thrown when a message format specification cannot be parsed.
 */
public class MessageFormatException extends Exception {
}
