/*
 * Wraps the framework's base client, which SocketClientFactory.createClient assigns through the
 * protected field.
 */
package com.evranix.core.socket;

public class SocketClient
{
    protected SocketBaseClient baseClient;

    public SocketBaseClient baseClient()
    {
        return this.baseClient;
    }
}
