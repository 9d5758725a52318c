/*
 * Builds each new stream channel's pipeline: a TLS handler when the factory has an SSL context,
 * then the pass-through stream handler.
 */
package com.evranix.core.socket.handler;

import com.evranix.core.socket.SocketClientFactory;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContext;

public class DefaultStreamChannelInitializerHandler extends ChannelInitializer<SocketChannel>
{
    
    SocketClientFactory factory;
    
    /**
     * The factory stays null here, yet initChannel reads it.
     */
    public DefaultStreamChannelInitializerHandler()
    {
        
    }
    
    public DefaultStreamChannelInitializerHandler(SocketClientFactory factory )
    {
        this.factory = factory;
    }
    
    @Override
    public void initChannel(SocketChannel ch) throws Exception
    {
        ChannelPipeline p = ch.pipeline();
        SslContext sslcontext = this.factory.sslContext();

        if( sslcontext != null )
        {
            // The SSL engine gets the factory's host and port as advisory peer information for the
            // TLS session.
            p.addLast( sslcontext.newHandler(ch.alloc(), this.factory.host(), this.factory.service() ));
        }

        p.addLast(new DefaultStreamChannelInboundHandler());
    }
}
