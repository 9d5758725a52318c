package com.evranix.core.socket.util.exception;

/**
 * exception which is thrown, when message's format argument is invalid
 *
 */
public class InvalidMessageFormatArgument extends MessageFormatException {
}
