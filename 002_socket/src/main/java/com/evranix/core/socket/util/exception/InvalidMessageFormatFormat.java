package com.evranix.core.socket.util.exception;

/**
 * exception which is thrown, when message format's format is invalid
 *
 */
public class InvalidMessageFormatFormat extends MessageFormatException {
}
