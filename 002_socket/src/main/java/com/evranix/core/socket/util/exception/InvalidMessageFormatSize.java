package com.evranix.core.socket.util.exception;

/**
 * exception which is thrown, when message format's size is invalid
 *
 */
public class InvalidMessageFormatSize extends MessageFormatException {
}
