/*
 * Netty future listener that tells the NettySocketClient it was built with that a channel close
 * has finished, by calling its closeComplete.
 */
package com.evranix.core.socket.listener;

import com.evranix.core.socket.NettySocketClient;

import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.GenericFutureListener;

public class DefaultStreamCloseListener implements GenericFutureListener<ChannelFuture> {

    /**
     * Package-visible and left null by the no-argument constructor, so it must be set before the
     * future completes.
     */
    NettySocketClient client;

    public DefaultStreamCloseListener(){}
    
    public DefaultStreamCloseListener(NettySocketClient client) {
        this.client = client;
    }

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        // Runs whether the close succeeded, failed or was cancelled, because the future's outcome
        // is never inspected.
        client.closeComplete();
    }
}
