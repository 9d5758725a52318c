/*
 * Holds the outcome of one socket operation: a result code together with the message size, read
 * size and read tick.
 */
package com.evranix.core.socket;

public class SocketResult
{
    /**
     * Zero means success, and every failure code is negative, running from -1 down to -10.
     */
    public static final int SUCCESS = 0;
    public static final int NOMESSAGE = -1;
    public static final int UNDEFINED = -2;
    public static final int CLOSED = -3;
    public static final int INVALIDMESSAGE = -4;
    public static final int INVALIDMESSAGESIZE = -5;
    public static final int SIZEMISMATCH = -6;
    public static final int CANNOTWRITE = -7;
    public static final int CANNOTCOMPLETEWRITE = -8;
    public static final int TIMEOUT = -9;
    public static final int INTERNAL = -10;
    
    /**
     * All fields start at zero, so a new instance reports SUCCESS with zero sizes and tick until
     * the setters run.
     */
    private int result;
    private int messageSize;
    private int readSize;
    private long readTick;

    public int getResult()
    {
        return result;
    }

    public int getMessageSize()
    {
        return messageSize;
    }

    public void setResult(int result)
    {
        this.result = result;
    }

    public void setMessageSize(int messageSize)
    {
        this.messageSize = messageSize;
    }

    public long getReadTick()
    {
        return readTick;
    }

    public void setReadTick(long readTick)
    {
        this.readTick = readTick;
    }

    public int getReadSize()
    {
        return readSize;
    }

    public void setReadSize(int readSize)
    {
        this.readSize = readSize;
    }
    
    
}
