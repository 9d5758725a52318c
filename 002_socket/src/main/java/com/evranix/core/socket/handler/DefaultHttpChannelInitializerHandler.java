/*
 * Builds each new channel's HTTP client pipeline: optional TLS first, then HttpClientCodec,
 * HttpContentDecompressor and the inbound handler. This order means later handlers see decrypted,
 * decoded and decompressed messages.
 */
package com.evranix.core.socket.handler;

import com.evranix.core.socket.SocketClientFactory;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.ssl.SslContext;

public class DefaultHttpChannelInitializerHandler extends ChannelInitializer<SocketChannel>
{
    SocketClientFactory factory;
    
    /**
     * initChannel dereferences factory, which this constructor leaves null, so the handler cannot
     * build a channel until factory is set.
     */
    public DefaultHttpChannelInitializerHandler()
    {
        
    }
    
    public DefaultHttpChannelInitializerHandler(SocketClientFactory factory )
    {
        this.factory = factory;
    }
    
    @Override
    public void initChannel(SocketChannel ch)
    {
        ChannelPipeline p = ch.pipeline();
        SslContext sslcontext = this.factory.sslContext();
        // TLS is added only when the factory supplies an SSL context.
        if( sslcontext != null )
        {
            p.addLast( sslcontext.newHandler(ch.alloc()));
        }
        
        p.addLast(new HttpClientCodec());

        p.addLast(new HttpContentDecompressor());

        p.addLast(new DefaultHttpChannelInboundHandler());
    }

}
