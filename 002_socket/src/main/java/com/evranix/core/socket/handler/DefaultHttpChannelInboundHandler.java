/*
 * Last handler of the HTTP pipeline; its empty channelRead0 drops each HttpObject, which
 * SimpleChannelInboundHandler then releases by default.
 */
package com.evranix.core.socket.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpObject;

public class DefaultHttpChannelInboundHandler extends SimpleChannelInboundHandler<HttpObject>
{
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception
    {
    }

}
