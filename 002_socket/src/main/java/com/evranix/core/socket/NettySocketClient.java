/*
 * Netty-backed client that holds the channel future produced by SocketClientFactory.connect,
 * together with the connect and close listeners that connect attaches to it. connectComplete and
 * closeComplete stamp the inherited date and time fields from DateTime.
 */
package com.evranix.core.socket;

import com.evranix.core.datetime.DateTime;
import com.evranix.core.socket.listener.DefaultStreamCloseListener;
import com.evranix.core.socket.listener.DefaultStreamConnectListener;

import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.GenericFutureListener;

public class NettySocketClient extends SocketBaseClient
{
    /**
     * Set by the factory's connect and null before it, so close needs a prior connect.
     */
    ChannelFuture channel;
    GenericFutureListener<ChannelFuture> connectListener;
    GenericFutureListener<ChannelFuture> closeListener;

    
    /**
     * Installs the default listeners. Replacing them through the setters only affects connects
     * made afterwards, since connect reads them when it attaches them.
     */
    public NettySocketClient(SocketClientFactory factory)
    {
        super(factory);

        this.connectListener(new DefaultStreamConnectListener(this));
        this.closeListener(new DefaultStreamCloseListener(this));
    }
    
    public void connectComplete() throws Exception
    {
        connectDate = DateTime.getDate();
        connectTime = DateTime.getTime();
    }

    public void closeComplete() throws Exception
    {
        closeDate = DateTime.getDate();
        closeTime = DateTime.getTime();
    }
    
    public void close() throws Exception
    {
        // Closing the underlying channel completes its close future, which fires the close
        // listener that connect attached.
        this.channel.channel().close();
    }

    public final ChannelFuture channel()
    {
        return this.channel;
    }
    
    public final void channel(ChannelFuture ch)
    {
        this.channel = ch;
    }
 
    public final GenericFutureListener<ChannelFuture> connectListener()
    {
        return this.connectListener;
    }
    
    public final void connectListener(GenericFutureListener<ChannelFuture> cl)
    {
        this.connectListener = cl;
    }
    
    public final GenericFutureListener<ChannelFuture> closeListener()
    {
        return this.closeListener;
    }
    
    public final void closeListener(GenericFutureListener<ChannelFuture> cl)
    {
        this.closeListener = cl;
    }
}
