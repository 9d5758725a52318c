/*
 * Turns a string settings map into a configured connection source. initialize resolves the server
 * address, message format, charset and flags, and for the netty framework it builds an event loop
 * group and a bootstrap whose channel initializer depends on the transport. createClient then
 * wraps the framework's base client in a SocketClient and connect opens it, so initialize must run
 * before either. A shared default factory, built once when the class loads, uses the default
 * framework with stream transport.
 */
package com.evranix.core.socket;

import com.google.common.base.Strings;
import com.evranix.core.general.DefaultHashMap;
import com.evranix.core.general.Util;
import com.evranix.core.socket.handler.DefaultHttpChannelInitializerHandler;
import com.evranix.core.socket.handler.DefaultStreamChannelInitializerHandler;
import com.evranix.core.socket.util.Inet;
import com.evranix.core.socket.util.MessageFormat;
import com.evranix.core.socket.util.ServerAddress;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;

import java.nio.charset.Charset;

public class SocketClientFactory
{
    /**
     * Event loop group owned by this factory for the netty framework; each netty initialize
     * gracefully shuts down the previous group and replaces it.
     */
    EventLoopGroup group;
    /**
     * Built by initialize only for netty and used by connect, so it stays null for the default
     * framework.
     */
    Bootstrap bootstrap;
    SslContext sslContext;
    protected DefaultHashMap<String, String> settings;
    ServerAddress serverAddress;
    protected String transport;
    protected String framework;
    protected MessageFormat messageFormat;
    protected Charset charset;
    protected boolean block;
    protected boolean tcpnodelay;

    /**
     * Built once when the class loads; if creation throws, the exception is caught and this field
     * stays null.
     */
    public static SocketClientFactory SOCKETCLIENTFACTORY_DEFAULT;
    
    static {
        
        DefaultHashMap<String, String> dfh;
        dfh = new DefaultHashMap<String, String>();
        dfh.put(SocketDefinition.FRAMEWORK, SocketDefinition.FRAMEWORK_DEFAULT);
        dfh.put(SocketDefinition.TRANSPORT, SocketDefinition.TRANSPORT_STREAM);
        // Message format text handed to MessageFormat.parseMessageFormat by initialize.
        dfh.put(SocketDefinition.MESSAGEFORMAT, "E2");
        
        try { 
            SOCKETCLIENTFACTORY_DEFAULT = SocketClientFactory.createFactory(dfh);
        }catch(Exception e) {
            
        }
    }
    
    protected SocketClientFactory() {
    }
    
    /**
     * Reads every value from the given map, so calling it again with a new map reconfigures this
     * factory in place. Any parse or lookup failure propagates and can leave fields partly
     * updated.
     */
    public void initialize(DefaultHashMap<String, String> settings)  throws Exception
    {
        this.settings = settings;
        
        // The framework is later matched case-insensitively but the transport case-sensitively, so
        // "Netty" is accepted while "HTTP" is not.
        this.framework = this.settings.getDefault(SocketDefinition.FRAMEWORK, SocketDefinition.FRAMEWORK_DEFAULT);
        this.transport = this.settings.getDefault(SocketDefinition.TRANSPORT, SocketDefinition.TRANSPORT_STREAM);
        
        // A combined server address takes precedence: when that key is present, the separate host,
        // service and timeout keys are ignored.
        if( this.settings.containsKey(SocketDefinition.SERVERADDRESS) )
        {
            this.serverAddress = ServerAddress.parseServerAddress(this.settings.get(SocketDefinition.SERVERADDRESS));
        }
        else 
        {
            // Host and service stay unset when their keys are missing or empty.
            serverAddress = new ServerAddress();

            String v = this.settings.get(SocketDefinition.HOST);
            if (!Strings.isNullOrEmpty(v)) {
                this.serverAddress.setHost(Inet.resolveHost(v));
            }
            v = this.settings.get(SocketDefinition.SERVICE);
            if (!Strings.isNullOrEmpty(v)) {
                this.serverAddress.setService(Inet.resolveService(v));
            }
            // A missing or empty timeout becomes 0; otherwise Integer.parseInt applies, so "5000"
            // gives 5000 and "5s" throws NumberFormatException.
            v = this.settings.get(SocketDefinition.TIMEOUT);
            if (Strings.isNullOrEmpty(v))
            {
                this.serverAddress.setTimeout(0);
            }
            else 
            {
                this.serverAddress.setTimeout(Integer.parseInt(v));
            }
        }
        
        // An empty or missing message format falls back to MessageFormat.MESSAGEFORMAT_DEFAULT.
        String v = this.settings.get(SocketDefinition.MESSAGEFORMAT);
        if (Strings.isNullOrEmpty(v)) {
            this.messageFormat = MessageFormat.MESSAGEFORMAT_DEFAULT;
        } else {
            this.messageFormat = MessageFormat.parseMessageFormat(v);
        }
        
        // With no charset key the JVM default charset is used; an unknown name makes
        // Charset.forName throw and aborts initialize.
        String cs = this.settings.get(SocketDefinition.CHARSET);
        if( Strings.isNullOrEmpty(cs)){
            this.charset = Charset.defaultCharset();
        }
        else {
            this.charset = Charset.forName(cs);
        }
        
        // Both block and tcpnodelay default to true when absent; otherwise Util.parseBoolean
        // decides.
        v = this.settings.get(SocketDefinition.BLOCK);
        if (Strings.isNullOrEmpty(v)) {
            this.block = true;
        } else {
            this.block = Util.parseBoolean(v);
        }

        
        v = this.settings.get(SocketDefinition.TCPNODELAY);
        if (Strings.isNullOrEmpty(v)) {
            this.tcpnodelay = true;
        } else {
            this.tcpnodelay = Util.parseBoolean(v);
        }
        

        // Only the netty framework builds networking state here; the default framework leaves
        // group and bootstrap untouched.
        if( this.framework.equalsIgnoreCase(SocketDefinition.FRAMEWORK_NETTY) ) {
            // A factory initialized again stops the event loop group it started before.
            if( group != null ) {
                group.shutdownGracefully();
            }
            group = new NioEventLoopGroup();
            this.bootstrap = new Bootstrap();
            // Uses NIO socket channels on this group, with TCP_NODELAY turned on.
            this.bootstrap.group(group).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true);
            
            ChannelInitializer ci;
            
            // The initializer chosen here builds each new channel's pipeline as a raw stream or as
            // HTTP. Any other transport, including datagram, is rejected.
            if( this.transport.equals(SocketDefinition.TRANSPORT_STREAM) ) {
                ci = new DefaultStreamChannelInitializerHandler(this);
            }
            else if( this.transport.equals(SocketDefinition.TRANSPORT_HTTP) ) { 
                ci = new DefaultHttpChannelInitializerHandler(this);
            } else {
                // The group just started is shut down before throwing, so its threads do not
                // outlive the failed initialize.
                group.shutdownGracefully();
                throw new Exception("Invalid transport");
            }
            this.bootstrap.handler(ci);
        }
        else if( this.framework.equalsIgnoreCase(SocketDefinition.FRAMEWORK_DEFAULT)) {
            // the default framework needs no bootstrap
        } else {
            // Any framework other than netty or default fails here; for example "xyz" throws
            // "Invalid framework : xyz".
            throw new Exception(String.format("Invalid %s : %s", SocketDefinition.FRAMEWORK, this.framework));
        }
    }
   
    /**
     * The constructor is protected, so this is the way to get a factory, and it returns only after
     * initialize has succeeded.
     */
    public static SocketClientFactory createFactory(
            DefaultHashMap<String, String> settings) throws Exception
    {
        SocketClientFactory factory = new SocketClientFactory();

        factory.initialize(settings);

        return factory;
    }
   
    /**
     * The base client is a DefaultSocketClient for the default framework and a NettySocketClient
     * for netty; connect(SocketClient) connects it.
     */
    public SocketClient createClient()
    {
        SocketClient client = new SocketClient();
       
        // Framework names compare case-insensitively; if neither branch matches, baseClient stays
        // null.
        if( this.framework.equalsIgnoreCase(SocketDefinition.FRAMEWORK_DEFAULT) ) {
            client.baseClient = new DefaultSocketClient(this);
        }
        else if( this.framework.equalsIgnoreCase(SocketDefinition.FRAMEWORK_NETTY) ) {
            client.baseClient = new NettySocketClient(this);
        }
           
        return client;
    }
    
    /**
     * Connects the client's base client to host() and service(); throws when the connect fails.
     * For netty the client keeps the channel future, with its connect listener on it and its close
     * listener on the channel's close future.
     */
    public final void connect(SocketClient client) throws Exception
    {
        if( this.framework.equalsIgnoreCase(SocketDefinition.FRAMEWORK_DEFAULT) ) {
            // The cast requires a client made by a factory with the same framework; a mismatched
            // one throws ClassCastException.
            DefaultSocketClient dsc = (DefaultSocketClient) client.baseClient;
            if( !dsc.connect() ) {
                throw new Exception(dsc.getMessage());
            }
        }
        else {
            // Every framework other than default is treated as netty here.
            NettySocketClient nsc = (NettySocketClient) client.baseClient;
            // Bootstrap.connect returns at once with a pending future, and that future already
            // exposes its channel, so the close future can get a listener before the connect
            // finishes.
            nsc.channel(this.bootstrap.connect(host(), service()));
            nsc.channel().addListener(nsc.connectListener());
            nsc.channel().channel().closeFuture().addListener(nsc.closeListener());
            // sync blocks until the connect completes and rethrows its failure cause. Netty
            // notifies a listener added to an already finished future immediately, so neither
            // listener misses the outcome.
            nsc.channel().sync();
        }
    }
    
    public DefaultHashMap<String, String> settings()
    {
        return this.settings;
    }
    
    /**
     * These accessors delegate to the server address that initialize builds, so initialize must
     * have run first.
     */
    public String host()
    {
        return this.serverAddress.getHost();
    }

    public Integer service()
    {
        return this.serverAddress.getService();
    }

    public Integer timeout()
    {
        return this.serverAddress.getTimeout();
    }
    
    public String transport()
    {
        return this.transport;
    }
    
    public SslContext sslContext()
    {
        return this.sslContext;
    }
 
    public Bootstrap bootstrap()
    {
        return this.bootstrap;
    }
   
    public Charset charset() 
    {
        return this.charset;
    }
    
    public MessageFormat messageFormat()
    {
        return this.messageFormat;
    }
    
    public void messageFormat(MessageFormat mf)
    {
        this.messageFormat = mf;
    }
}
