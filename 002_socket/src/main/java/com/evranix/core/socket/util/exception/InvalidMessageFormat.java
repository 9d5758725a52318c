package com.evranix.core.socket.util.exception;

/**
 * exception which is thrown, when message's format is invalid
 *
 */
public class InvalidMessageFormat extends MessageFormatException {
}
