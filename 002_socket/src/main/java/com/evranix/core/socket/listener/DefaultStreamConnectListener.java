/*
 * Netty future listener that tells the NettySocketClient it was built with that a connect attempt
 * has finished, by calling its connectComplete.
 */
package com.evranix.core.socket.listener;

import com.evranix.core.socket.NettySocketClient;

import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.GenericFutureListener;

public class DefaultStreamConnectListener implements GenericFutureListener<ChannelFuture> {

    /**
     * Left null by the no-argument constructor, so it must be set before the future completes.
     */
    NettySocketClient client;
    
    public DefaultStreamConnectListener(){}
    
    public DefaultStreamConnectListener(NettySocketClient client) {
        this.client = client;
    }

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        // Runs on success, failure or cancellation alike, so connectComplete has to check the
        // connection state itself.
        client.connectComplete();
    }

}
