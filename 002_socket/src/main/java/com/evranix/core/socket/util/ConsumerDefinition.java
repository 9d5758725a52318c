/*
 * Result codes for Consumer operations. SUCCESS is 0, and each kind of failure has its own
 * negative value from -1 to -7.
 */
package com.evranix.core.socket.util;

public class ConsumerDefinition {

    public static final long SUCCESS = 0;
    public static final long ERROR_CONNECT = -1;
    public static final long ERROR_INVALIDARGUMENT = -2;
    public static final long ERROR_PROCESS = -3;
    public static final long ERROR_INVALIDRESPONSE = -4;
    public static final long ERROR_EXCEPTION = -5;
    public static final long ERROR_USERDEFINED = -6;
    public static final long ERROR_GENERAL = -7;

}
