/*
 * Names of the settings keys that SocketClientFactory.initialize reads, plus the values it
 * recognises for the framework and transport keys.
 */
package com.evranix.core.socket;

public class SocketDefinition
{
    public static final String NAME = "name";
    
    public static final String SERVERADDRESS = "serveraddress";
    
    public static final String HOST = "host";
    public static final String SERVICE= "service";
    public static final String TRANSPORT = "transport";
    
    /**
     * initialize's netty branch accepts only stream and http; datagram is rejected there as an
     * invalid transport.
     */
    public static final String TRANSPORT_STREAM = "stream";
    public static final String TRANSPORT_DATAGRAM = "datagram";
    public static final String TRANSPORT_HTTP = "http";
    
    public static final String FRAMEWORK = "framework";
    
    public static final String TIMEOUT = "timeout";
    public static final String TCPNODELAY = "tcpnodelay";
    
    public static final String BLOCK = "block";

    /**
     * The factory compares framework values case-insensitively.
     */
    public static final String FRAMEWORK_NETTY = "netty";
    public static final String FRAMEWORK_DEFAULT = "default";
    public static final String MESSAGEFORMAT = "messageformat";
    public static final String CHARSET = "charset";
    
    static final int READ_LENGTH = -200;
    static final int READ_MESSAGE = -201;
}
