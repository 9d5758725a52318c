/*
 * Overrides nothing, so every inbound event passes unchanged to the next handler.
 */
package com.evranix.core.socket.handler;

import io.netty.channel.ChannelInboundHandlerAdapter;

public class DefaultStreamChannelInboundHandler extends ChannelInboundHandlerAdapter
{
}
