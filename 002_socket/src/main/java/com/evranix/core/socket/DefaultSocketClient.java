/*
 * Implements a TCP client over a NIO SocketChannel that sends and receives length-prefixed frames
 * whose header layout comes from the factory's MessageFormat. A connect call opens the channel in
 * one of two ways: blocking with a socket timeout, or non-blocking and completed through a
 * temporary Selector. When the timeout is positive, connect also wraps the socket's input stream
 * as byteChannel so that reads honour that timeout. buildMessage frames outgoing data into the
 * shared messageBuffer and write sends it; incoming frames are read as header, payload and
 * optional terminator, with getMessageSize decoding the header. Most failures come back as return
 * values, while the exception stays in cause and a code in result for callers to query later.
 */
package com.evranix.core.socket;

import ch.qos.logback.classic.Logger;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.evranix.core.converter.ByteConvert;
import com.evranix.core.datetime.DateTime;
import com.evranix.core.general.Util;
import com.evranix.core.socket.util.Inet;
import com.evranix.core.socket.util.MessageFormat;
import com.evranix.core.socket.util.ServerAddress;
import com.evranix.core.stream.StreamPacket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class DefaultSocketClient extends SocketBaseClient {

    static Logger LOGGER = (Logger)
        LoggerFactory.getLogger(DefaultSocketClient.class);

    /**
     * Set by connect and nulled by close or by a failed connect, so every accessor that touches it
     * checks for null or expects a prior successful connect.
     */
    protected volatile SocketChannel socketChannel;
    public static final int MESSAGEBUFFERSIZE_DEFAULT = 65536;
    public static int SIZEBUFFER = 2;
    /**
     * Read only when a client is constructed, so setMaxMessageBufferSize changes the payload
     * capacity of clients created afterwards, not of existing ones.
     */
    public static int MESSAGEBUFFER = MESSAGEBUFFERSIZE_DEFAULT;
    
    /**
     * Non-null only when connect or setTimeout ran with a positive timeout; reads through it are
     * bounded by SO_TIMEOUT, unlike reads on socketChannel itself.
     */
    protected ReadableByteChannel byteChannel;
    /**
     * Holds exactly one header (messageFormat.getSize() bytes) in big-endian order, so clear()
     * restores its limit to the header length.
     */
    public ByteBuffer messageFormatBuffer;
    /**
     * Shared buffer that holds each outgoing frame and then each incoming payload; its capacity
     * bounds both the frame built by buildMessage and the accepted message size.
     */
    public ByteBuffer messageBuffer;
    /**
     * Exception from the last failing operation; cleared at the start of most operations and read
     * through cause(), hasCause(), isTimeout() and getMessage().
     */
    private Exception cause;
    private int result;
    /**
     * Timeout in milliseconds after connect; 0 makes the receive paths use the selector or plain
     * channel reads instead of byteChannel.
     */
    int timeout;
    /**
     * Opened lazily by configureBlocking; select(), rawReceive with timeout 0 and rawProcess
     * require it.
     */
    private Selector selector = null;
    SelectionKey readKey;
    private long startTick;

    
    public DefaultSocketClient() {
        super(SocketClientFactory.SOCKETCLIENTFACTORY_DEFAULT);
        // The initial timeout is copied from the factory unchanged; connect later replaces it with
        // the value converted through Util.second2ms.
        timeout = factory.timeout();
        messageFormatBuffer = ByteBuffer.allocate(factory.messageFormat.getSize());
        messageFormatBuffer.order(ByteOrder.BIG_ENDIAN);
        messageBuffer = ByteBuffer.allocate(MESSAGEBUFFER);
    }
    
    public DefaultSocketClient(SocketClientFactory scf) {
        super(scf);
        timeout = factory.timeout();
        messageFormatBuffer = ByteBuffer.allocate(factory.messageFormat.getSize());
        messageFormatBuffer.order(ByteOrder.BIG_ENDIAN);
        messageBuffer = ByteBuffer.allocate(MESSAGEBUFFER);
    }

    
    /**
     * Shares the other client's open channels, not its buffers, selector or timeout, so both
     * objects then operate on the same connection.
     */
    public void copyFrom(DefaultSocketClient client) {
        socketChannel = client.socketChannel;
        byteChannel = client.byteChannel;
    }
    
    /**
     * Tells whether a host name or address string names an address on one of this machine's
     * network interfaces.
     */
    public static boolean checkLocalInetAddress(String hostname) {
        if (Strings.isNullOrEmpty(hostname)) {
            return false;
        }
        String host;
        try {
            InetAddress addr = InetAddress.getByName(hostname);
            host = addr.getHostAddress();
        } catch ( Exception e ){
            // If resolution fails the raw string is compared as given, so a literal address still
            // matches without a lookup.
            host = hostname;
        }
        try {
            Enumeration<NetworkInterface> theIntfList = NetworkInterface.getNetworkInterfaces();
            String address;
            while ( theIntfList.hasMoreElements() ) {
                NetworkInterface theIntf = theIntfList.nextElement();
                List<InterfaceAddress> theAddrList = theIntf.getInterfaceAddresses();
                for ( InterfaceAddress intAddr : theAddrList ) {
                    InetAddress theAddr = intAddr.getAddress();
                    address = theAddr.getHostAddress();
                    // Comparison is on the textual form, so the first interface address whose
                    // string equals host ends the search with true.
                    if (address.equals(host)) {
                        return true;
                    }
                }
            }
        } catch (SocketException e ) {
            
        }
        return false;
    }

    public static void setMaxMessageBufferSize(int messagebuffersize) {
        MESSAGEBUFFER = messagebuffersize;
    }
    
    public static int getMaxMessageBufferSize() {
        return MESSAGEBUFFER;
    }

    public boolean isConnected() {
        if (socketChannel == null) {
            return false;
        }
        return socketChannel.isConnected();
    }
    
    public boolean isOpen() {
        if (socketChannel == null) {
            return false;
        }
        return socketChannel.isOpen();
    }

    public boolean connect(String host, String service) {
        // Delegates with blocking mode and timeout 0, meaning no connect timeout and no
        // byteChannel afterwards.
        return connect(host, service, true, 0);
    }

    public boolean connect(String host, Integer port) {
        // The host goes unresolved straight to InetSocketAddress, which resolves names itself;
        // blocking, TCP_NODELAY on, timeout 0.
        return connect(host, port, true, true, 0);
    }
    
    public boolean connect(String host, String service, int timeout) {
        return connect(Inet.resolveHost(host), 
                Inet.resolveService(service), true, true, timeout);
    }

    public boolean connect(String host, Integer port, int timeout) {
        return connect(Inet.resolveHost(host), 
                port,
                true, true, timeout);
    }

    public boolean connect(ServerAddress sa) {
        return connect(Inet.resolveHost(sa.getHost()), // ipaddress
                sa.getService(), true, true, sa.getTimeout());
    }
    
    public boolean connect(ServerAddress sa, int timeout) {
        return connect(Inet.resolveHost(sa.getHost()), // ipaddress
                sa.getService(), true, true, timeout);
    }

    public boolean connect(String host, String service, boolean block, int timeout) {
        return connect(Inet.resolveHost(host),
                Inet.resolveService(service), block, true, timeout);
    }

    public boolean connect(String host, String service, boolean block,  boolean tcpnodelay, int timeout) {
        return connect(Inet.resolveHost(host),
                Inet.resolveService(service), 
                block, tcpnodelay, timeout);
    }
    public boolean connect() {
        // Connects with every setting taken from the factory, including its timeout in the
        // factory's unit before conversion.
        return connect(factory.host(), factory.service(), factory.block, factory.tcpnodelay, factory.timeout());
    }
    
    /**
     * Main connect routine: validates the address, opens the channel in the requested mode, and on
     * success returns whether the channel is connected. On any failure it stores the exception in
     * cause, closes the channel and returns false.
     */
    public boolean connect(String ipaddress, Integer port, boolean block, boolean tcpnodelay, int timeout) {
        // Clearing cause first matters: the finally block below uses a non-null cause as the sign
        // that this attempt failed and the channel must be discarded.
        clearLastError();
        if (ipaddress == null) {
            cause = new Exception("Invalid address");
            return false;
        }
        
        if (port < 0) {
            cause = new Exception("Invalid port");
            return false;
        }

        SocketAddress address;
        try {
            address = new InetSocketAddress(ipaddress,
                    port);
        } catch (NumberFormatException e) {
            cause = e;
            return false;
        }

        try {
            boolean connected = false;
            boolean completed = false;
            // Records the attempt's date and time in the inherited fields before the channel is
            // opened, so they are set even when the connect fails.
            connectDate = DateTime.getDate();
            connectTime = DateTime.getTime();
            // From here on timeout is the converted millisecond value used by setSoTimeout, the
            // connect timeout and Selector.select.
            this.timeout = Util.second2ms(timeout);
            socketChannel = SocketChannel.open();
            
            socketChannel.configureBlocking(block);
            if (!block) {
                // The temporary selector serves only to wait for OP_CONNECT and is closed in the
                // finally block whatever the outcome.
                Selector s = Selector.open();
                try {
                    // A non-blocking connect usually returns false at once; completion is awaited
                    // through OP_CONNECT below, unless it has already completed.
                    connected =  socketChannel.connect(address);
                    if ( !connected ) {
                        socketChannel.register(s, SelectionKey.OP_CONNECT);
                        // Waits up to this.timeout milliseconds; select throws when nothing
                        // becomes ready, which the outer catch turns into a failed connect.
                        SelectionKey sk = select(s, SelectionKey.OP_CONNECT);
                        if ( sk != null ) {
                            completed = completeConnect(sk);
                        }
                    }
                } finally {
                    try {
                        s.close();
                    } catch ( Exception e ) {
                    }
                }
            } else {
                // SO_TIMEOUT bounds reads through the socket's InputStream only, which is why
                // setupInputStream wraps that stream when the timeout is positive.
                socketChannel.socket().setSoTimeout(this.timeout);
                // Bounded by the same millisecond timeout; with 0 the connect waits without limit.
                socketChannel.socket().connect(address, this.timeout);
                socketChannel.socket().setTcpNoDelay(tcpnodelay);
            }
        } catch ( Exception e ) {
            cause = e;
            return false;
        } finally {
            // Runs after every outcome but acts only when this attempt set cause, so a successful
            // connect keeps its channel.
            if ( cause != null ) {
                try {
                    socketChannel.close();
                    socketChannel = null;
                } catch ( Exception e ) {
                    
                }
            }            
        }

        // Fails only when the channel is neither connected nor open; an open channel whose connect
        // has not finished passes this check.
        if ( !socketChannel.isConnected() && !socketChannel.isOpen() ) {
            cause = new Exception("Connection failed");
            return false;
        }

        // With timeout 0 no byteChannel is created and later receives read the SocketChannel
        // directly; cause is already set by setupInputStream when it fails.
        if (this.timeout > 0) {
            try {
                setupInputStream();
            } catch ( IOException e ) {
                try {
                    socketChannel.close();
                } catch (IOException ioe) {
                    
                }
                return false;
            }
        }

        return socketChannel.isConnected();
    }

    /**
     * Wraps the socket's InputStream as a ReadableByteChannel so that reads through it time out
     * under SO_TIMEOUT; the exception is also kept in cause before being rethrown.
     */
    private void setupInputStream() throws IOException {
        try {
            byteChannel = Channels.newChannel(socketChannel.socket().getInputStream());
        } catch (IOException e) {
            cause = e;
            throw e;
        }
    }
    
    
    /**
     * Changes the socket timeout on an open channel. Going from 0 to a positive value also creates
     * byteChannel; going back to 0 leaves any existing byteChannel in place.
     */
    public void setTimeout(int atimeout) throws SocketException, IOException {
        if ( socketChannel.isOpen() ) {
            int lasttimeout = timeout;
            timeout = Util.second2ms(atimeout);
            socketChannel.socket().setSoTimeout(timeout);
            if ((lasttimeout == 0) && (timeout != 0) ) {
                setupInputStream();
            }
        }
    }

    public int getTimeout() {
        // Converts the stored millisecond value back through Util.ms2seconds.
        return Util.ms2seconds(timeout);
    }
    
    /**
     * Also lazily opens the selector and, when non-blocking, registers the channel for OP_READ.
     * select(), rawReceive with timeout 0, and rawProcess depend on that registration.
     */
    public Object configureBlocking(boolean blocking) throws IOException {
        Preconditions.checkNotNull(socketChannel);
        if (selector == null) {
            selector = Selector.open();
        }
        Object object = socketChannel.configureBlocking(blocking);
        if (!blocking) {
            // Registration is done only in non-blocking mode because a SelectableChannel must be
            // non-blocking to be registered with a selector.
            readKey = socketChannel.register(selector, SelectionKey.OP_READ);
        }
        return object;
    }

    
    public SelectionKey select() throws Exception {
        // Waits on the client's own selector for read readiness, bounded by the current timeout.
        return select(selector, SelectionKey.OP_READ);
    }

    /**
     * Blocks up to timeout milliseconds (0 waits without limit) and returns the first selected key
     * whose ready set contains all bits of op. Each examined key is removed from the selected set
     * so it is reported again only on a later select; if no key qualifies, an exception is thrown.
     */
    public SelectionKey select(Selector s, int op) throws Exception {
        int keys = s.select(timeout);
        if ( keys == 0 ) {
            throw new Exception("No keys");
        }
        Set<SelectionKey> readyKeys = s.selectedKeys();
        Iterator<SelectionKey> iterator = readyKeys.iterator();
        while (iterator.hasNext()) {
           SelectionKey key = iterator.next();
           iterator.remove();
           if ((key.readyOps() & op) == op) {
               return key;
           }
        }
        throw new Exception("operation is not ready");
    }

    /**
     * Finishes a pending non-blocking connect, looping until finishConnect clears the pending
     * state. The key is cancelled in every case because it belongs to the temporary connect
     * selector; false means finishConnect threw.
     */
    public static boolean completeConnect(SelectionKey key) {
        SocketChannel sc = (SocketChannel) key.channel();
        try {
            while ( sc.isConnectionPending() ) {
                sc.finishConnect();
            }
        } catch ( Exception e ) {
            return false;
        } finally {
            key.cancel();
        }
        return true;
    }
    
    /**
     * Releases resources in a fixed order: read key, selector, byteChannel, then socket channel.
     * The nested finally blocks make each later step run even when an earlier one throws. cause
     * ends up non-null only if closing the socket channel fails.
     */
    public void close() {
        cause = null;
        try {
            if (readKey != null) {
                readKey.cancel();
                readKey = null;
            }
        } catch ( Exception e ) {
        } finally {
            try {
                if (selector != null) {
                    selector.close();
                    selector = null;
                }
            } catch ( Exception e ) {
            } finally {
                try {
                    if (byteChannel != null) {
                        byteChannel.close();
                        byteChannel = null;
                    }
                } catch ( Exception e ) {
                } finally {
                    try {
                        if (socketChannel != null) {
                            // Close time is recorded only when there was a channel to close.
                            closeDate = DateTime.getDate();
                            closeTime = DateTime.getTime();
                            socketChannel.close();
                            socketChannel = null;
                        }
                    } catch (IOException e) {
                        cause = e;
                    }
                }
            }
        }
    }
    
    
    /**
     * Returns -1 for a null request; otherwise encodes with the factory charset and sends it as
     * one framed message.
     */
    public int send(String request) {
        if (request == null) {
            return (-1);
        }
        byte[] byterequest = request.getBytes(factory.charset());

        return send(byterequest, byterequest.length);
    }
    
    /**
     * Frames the packet's converted bytes into messageBuffer and writes them to the given channel,
     * not necessarily this client's.
     */
    public synchronized int send(SocketChannel aSocketChannel, StreamPacket packet) throws IOException, Exception {
        return send(aSocketChannel, 
                factory.messageFormat,
                messageBuffer,
                packet.getConvertBuffer(),
                packet.getConvertSize());
    }
    
    /**
     * Returns the bytes written, header and terminator included; -2 means an IOException and -3
     * any other exception, such as a BufferOverflowException when the frame exceeds messageBuffer.
     */
    public synchronized int send(byte[] request, int requestsize) {
        clearLastError();

        try {
            return send(socketChannel, 
                    factory.messageFormat,
                    messageBuffer,
                    request,
                    requestsize);
        } catch ( IOException e ) {
            cause = e;
            return -2;
        } catch ( Exception e ) {
            cause = e;
            return -3;
        }
    }
    
    /**
     * Builds the frame in byteBuffer and writes all of it; byteBuffer's limit marks the frame end
     * after buildMessage.
     */
    public static int send(SocketChannel aSocketChannel, MessageFormat protocol, ByteBuffer byteBuffer, byte[] request,
            int requestsize) throws IOException, Exception {
        buildMessage(protocol, byteBuffer, request, requestsize);
        return write(aSocketChannel, byteBuffer);
    }


    /**
     * Decodes the payload length from a header buffer according to the format. ASCII parses the
     * first getSize() bytes as decimal, so "0123" gives 123 and any non-digit text gives -1.
     * Binary formats read big-endian when the buffer is big-endian, as messageFormatBuffer is.
     * Unlisted sizes or formats give 0.
     */
    public static int getMessageSize(MessageFormat protocol, ByteBuffer lengthbuffer) {
        int messagesize = 0;
        // Absolute gets ignore the position, and the ASCII case reads the backing array directly,
        // so the bytes read into the buffer are decoded as they stand.
        lengthbuffer.clear();

        switch (protocol.getFormat()) {
        case ASCII :
            {
                String sizestring = ByteConvert.bytes2String(lengthbuffer.array(), protocol.getSize());
                try {
                    messagesize = Integer.parseInt(sizestring);
                } catch (NumberFormatException e) {
                    messagesize = -1;
                }
            }
            break; 
        case BIG_ENDIAN :
            switch (protocol.getSize()) {
            case 2 :
                // Masking makes the 16-bit length unsigned: bytes 0xFF 0xFF give 65535, not -1.
                messagesize = lengthbuffer.getShort(0) & 0xFFFF;
                break;
            case 4 :
                messagesize = lengthbuffer.getInt(0) & 0xFFFFFFFF;
                break;
            default:
                break;
            }
            break;
        case NAVIS :
            switch (protocol.getSize()) {
            case 2 :
                messagesize = lengthbuffer.getShort(0) & 0xFFFF;
                break;
            case 4 :
                messagesize = lengthbuffer.getInt(0) & 0xFFFFFFFF;
                break;
            default:
                break;
            }
            break;

        // For VISA only the first two bytes carry the length, whether the header is two or four
        // bytes long.
        case VISA :
            switch (protocol.getSize()) {
            case 2 :
            case 4 :
                messagesize = lengthbuffer.getShort(0) & 0xFFFF;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        return (messagesize);
    }
    
    
    public static void buildMessage(MessageFormat protocol, ByteBuffer messagebuffer, StreamPacket packet) {
        buildMessage(protocol, messagebuffer, packet.getConvertBuffer(), packet.getConvertSize());
    }
    
    /**
     * Writes header, messagesize payload bytes and, for terminated formats, the terminator into
     * messagebuffer, then leaves position 0 and limit at the frame end, ready for write. A
     * BufferOverflowException propagates when the frame exceeds the buffer's capacity.
     */
    public static void buildMessage(MessageFormat protocol, ByteBuffer messagebuffer, byte[] message,
            int messagesize) {
        String stringformat, sizestring;
        byte[] pb;
        byte[] protocolBytes;
        
        messagebuffer.clear();
        int protocolsize = 0;

        switch (protocol.getFormat()) {
        case ASCII :
            // Zero-padded decimal of the configured width: width 4 and 57 bytes give "0057". A
            // length with more digits than the width is written in full, and protocolsize uses the
            // actual byte count.
            stringformat = "%0" + protocol.getSize() + "d";
            sizestring = String.format(stringformat, messagesize);
            pb = sizestring.getBytes();
            protocolsize += pb.length;
            messagebuffer.put(pb, 0, protocolsize);
            break; 
        case BIG_ENDIAN :
            switch (protocol.getSize()) {
            case 2 :
                // The short cast keeps the low 16 bits, and ByteBuffer.allocate buffers default to
                // big-endian, matching getMessageSize.
                messagebuffer.putShort((short) messagesize);
                break;
            case 4 :
                messagebuffer.putInt(messagesize);
                break;
            }
            protocolsize += protocol.getSize();
            break;
        case NAVIS :
            switch (protocol.getSize()) {
            case 2 :
                messagebuffer.putShort((short) messagesize);
                break;
            case 4 :
                messagebuffer.putInt(messagesize);
                break;
            }
            protocolsize += protocol.getSize();
            break;
        case VISA :
            switch (protocol.getSize()) {
            case 2 :
                messagebuffer.putShort((short) messagesize);
                break;
                
            case 4 :
                // A four-byte VISA header is the two-byte length followed by two zero bytes.
                messagebuffer.putShort((short) messagesize);
                messagebuffer.putShort((short) 0);
                break;
            }
            protocolsize += protocol.getSize();
            break;
        }
        // Copies exactly messagesize bytes from the start of message, which must hold at least
        // that many.
        messagebuffer.put(message, 0, messagesize);
        
        if ( protocol.getFormat().isTermination() ) {
            protocolBytes = protocol.getFormat().getTerminationValue();
            protocolsize += protocolBytes.length;
            messagebuffer.put(protocolBytes, 0, protocolBytes.length);
        }
        messagebuffer.clear();
        // Example: BIG_ENDIAN of size 2 with a 10-byte payload and no terminator gives limit 12.
        messagebuffer.limit(messagesize + protocolsize);
    }
    
    
    /**
     * Reads up to the buffer's current limit using byteChannel when present, otherwise the socket
     * channel.
     */
    static public int smartRead(DefaultSocketClient sp, ByteBuffer bytebuffer) throws IOException {
        return smartRead(sp, bytebuffer, bytebuffer.limit(), false);
    }

    /**
     * Prefers the timeout-governed byteChannel; force only has an effect on that path, since the
     * SocketChannel read stops at the first empty read.
     */
    static public int smartRead(DefaultSocketClient sp, ByteBuffer bytebuffer, int messagesize, boolean force) throws IOException {
        if (sp.getByteChannel() != null) {
            return read(sp.getByteChannel(), bytebuffer, messagesize, force);
        } else {
            return read(sp.getSocketChannel(), bytebuffer, messagesize);
        }
    }

    static public int read(ReadableByteChannel channel, ByteBuffer bytebuffer) throws IOException {
        return read(channel, bytebuffer, bytebuffer.limit());
    }

    static public int read(ReadableByteChannel channel, ByteBuffer bytebuffer, boolean force) throws IOException {
        return read(channel, bytebuffer, bytebuffer.limit(), force);
    }
    
    static public int read(ReadableByteChannel channel, ByteBuffer bytebuffer, int messagesize) throws IOException {
        return read(channel, bytebuffer, messagesize, false);
    }
    
    /**
     * Reads up to messagesize bytes into bytebuffer starting at position 0. Without force the
     * first zero-byte read ends the loop; with force zero-byte reads are retried. The result is
     * the byte count so far, or the negative end-of-stream value, which discards any count already
     * read. Example: messagesize 10, reads of 4 then 0 without force return 4.
     */
    static public int read(ReadableByteChannel channel, ByteBuffer bytebuffer, int messagesize, boolean force) throws IOException {
        int retries = (force) ? Integer.MAX_VALUE : 0;
        int readbytes = 0;
        int remain = messagesize;
        bytebuffer.clear();
        // The caller's limit is replaced, so messagesize must not exceed the buffer's capacity.
        bytebuffer.limit(messagesize);

        while (remain > 0) {
            int read = channel.read(bytebuffer);
            
            if ( read < 0 ) {
                return read;
            }
            if ( (read == 0) && (retries-- <= 0) ) {
                break;
            }
            remain -= read;
            readbytes += read;
        }
        
        return (readbytes);
    }

    static public int read(SocketChannel channel, ByteBuffer bytebuffer) throws IOException {
        return read(channel, bytebuffer, bytebuffer.limit());
    }
    
    /**
     * Same as the ReadableByteChannel version without retries; in non-blocking mode this returns
     * whatever is available, possibly fewer bytes than asked.
     */
    static public int read(SocketChannel channel, ByteBuffer bytebuffer, int messagesize) throws IOException {
        int readbytes = 0;
        int remain = messagesize;
        bytebuffer.clear();
        bytebuffer.limit(messagesize);

        while (remain > 0) {
            int read = channel.read(bytebuffer);
            if ( read < 0 ) {
                return read;
            }
            if (read == 0) {
                break;
            }
            remain -= read;
            readbytes += read;
        }
        
        return (readbytes);
    }

    static public int write(DefaultSocketClient sp, ByteBuffer bytebuffer) throws IOException {
        return write(sp.getSocketChannel(), bytebuffer, bytebuffer.limit());
    }

    static public int write(SocketChannel channel, ByteBuffer bytebuffer) throws IOException {
        return write(channel, bytebuffer, bytebuffer.limit());
    }

    /**
     * Writes bytes 0 to messagesize of the buffer, ignoring its current position. Returns the
     * total written, or the first non-positive write result, which in non-blocking mode can be 0
     * after a partial send.
     */
    static public int write(SocketChannel channel, ByteBuffer bytebuffer, int messagesize) throws IOException {
        int writtenbytes = 0;
        bytebuffer.clear();
        bytebuffer.limit(messagesize);
        int remain = bytebuffer.remaining();
        while (remain > 0) {
            int sent = channel.write(bytebuffer);
            if (sent <= 0) {
                return sent;
            }
            writtenbytes += sent;
            remain -= sent;
        }
        return (writtenbytes);
    }

    /**
     * Writes the bytes as they are, with no header or terminator; -3 means an IOException.
     */
    public synchronized int rawSend(byte[] request, int requestsize) {
        messageBuffer.clear();
        messageBuffer.put(request, 0, requestsize);

        messageBuffer.clear();
        messageBuffer.limit(requestsize);
        try {
            return write(socketChannel, messageBuffer, requestsize);
        } catch (IOException e) {
            cause = e;
            return -3;
        }
    }
    
    
    /**
     * The length defaults to messageBuffer's current limit, which is whatever the previous
     * operation left, such as a frame length after buildMessage.
     */
    public synchronized byte[] rawReceive() {
        return rawReceive(messageBuffer.limit());
    }

    /**
     * Returns up to length bytes, or null on no data, end of stream or error, with cause holding
     * the exception. Timeout 0 waits on the selector set up by configureBlocking, then reads what
     * is available; a positive timeout reads through byteChannel under SO_TIMEOUT.
     */
    public synchronized byte[] rawReceive(int length) {
        int readbytes;
        byte[] response;
        try {
            cause = null;
            if ( timeout == 0 ) {
                Preconditions.checkNotNull(selector);
                select();
                messageBuffer.clear();
                readbytes = read(socketChannel, messageBuffer, length);
            } else {
                Preconditions.checkNotNull(byteChannel);                
                messageBuffer.clear();
                readbytes = read(byteChannel, messageBuffer, length);
            }                
            if (readbytes <= 0) {
                return null;
            }
            response = new byte[readbytes];
            messageBuffer.clear();
            messageBuffer.get(response, 0, readbytes);
            return (response);
        } catch ( SocketTimeoutException e ) {
            cause = e;
            return null;
        } catch ( IOException e ) {
            cause = e;
            return null;
        } catch ( Exception e ){
            cause = e;
            return null;
        }
    }
    
    
    public synchronized byte[] rawProcess(byte[] request) {
        return rawProcess(request, request.length);
    }
    
    
    /**
     * Unframed request and response: exactly one write and, after select signals readability,
     * exactly one read, so the reply holds only the bytes that read returned.
     */
    public synchronized byte[] rawProcess(byte[] request, int requestsize) {
        int writtenbytes;
        int readbytes;
        byte[] response;

        try {
            Preconditions.checkNotNull(selector);
            cause = null;
            messageBuffer.clear();
            messageBuffer.put(request, 0, requestsize);
            messageBuffer.clear();
            messageBuffer.limit(requestsize);
            writtenbytes = socketChannel.write(messageBuffer);
            if (writtenbytes <= 0) {
                return null;
            }
            select();
            messageBuffer.clear();
            readbytes = socketChannel.read(messageBuffer);
            if (readbytes <= 0) {
                return null;
            }
            response = new byte[readbytes];
            messageBuffer.clear();
            messageBuffer.get(response, 0, readbytes);
            return (response);
        } catch ( SocketTimeoutException e ) {
            cause = e;
            return null;
        } catch ( IOException e ) {
            cause = e;
            return null;
        } catch ( Exception e ){
            cause = e;
            return null;
        }
    }
    
    public synchronized byte[] process(byte[] request) {
        return processSendReceive(request, request.length);
    }
   
    /**
     * Frames and writes the request. Returns 0 only when the whole frame, header and terminator
     * included, was written; otherwise it returns SocketResult.CANNOTWRITE, or TIMEOUT for a
     * socket timeout.
     */
    public synchronized int processSend(byte[] request, int requestsize) {
        int writtenbytes;
        try {
            clearLastError();
            buildMessage(factory.messageFormat, messageBuffer, request, requestsize);
            writtenbytes = write(socketChannel, messageBuffer);
            if ( writtenbytes == messageBuffer.limit() ) {      
                return 0;
            }
            return SocketResult.CANNOTWRITE;
        } catch (SocketTimeoutException e) {
            cause = e;
            return SocketResult.TIMEOUT;
        } catch (IOException | BufferOverflowException e) {
            cause = e;
            return SocketResult.CANNOTWRITE;
        } 
    }
    
    /**
     * Sends one framed request, then reads one framed reply: header, payload of the decoded size,
     * and terminator. The timeout decides whether reads go through byteChannel or the socket
     * channel. Returns the payload, or null with cause set when any step fails.
     */
    public synchronized byte[] processSendReceive(byte[] request, int requestsize) {
        int messageSize;
        long readbytes;
        byte[] response;
        
        cause = null;
        try {
            if ( processSend(request, requestsize) != 0 ) {
                return null;
            }
            // The header read uses the buffer's limit as its byte count, so the limit is set to
            // the exact header size first.
            messageFormatBuffer.limit(factory.messageFormat.getSize());
            if (timeout > 0) {
                readbytes = read(byteChannel, messageFormatBuffer);
                if (readbytes <= 0) {
                    return null;
                }

                messageSize = getMessageSize(factory.messageFormat, messageFormatBuffer);
                // Rejects negative sizes, such as -1 from unparsable ASCII, and sizes beyond
                // messageBuffer's capacity before any payload is read.
                if (!isValidMessageSize(messageSize)) {
                    cause = new IOException("Invalid message size");
                    return null;
                }

                readbytes = read(byteChannel, messageBuffer, messageSize);
                if (readbytes <= 0) {
                    return null;
                }
            } else {

                readbytes = read(socketChannel, messageFormatBuffer);
                if (readbytes <= 0) {
                    return null;
                }

                messageSize = getMessageSize(factory.messageFormat, messageFormatBuffer);
                if (!isValidMessageSize(messageSize)) {
                    cause = new IOException("Invalid message size");
                    return null;
                }
                readbytes = read(socketChannel, messageBuffer, messageSize);
                if (readbytes <= 0) {
                    return null;
                }
            }
            // The terminator is read from the same channel the frame came from.
            if ( !readTermination(timeout > 0 ? byteChannel : socketChannel) ) {
                return null;
            }
            messageBuffer.clear();
            // The returned copy is sized by the decoded header, not by the byte count the read
            // returned.
            messageBuffer.limit(messageSize);
            response = new byte[messageSize];
            messageBuffer.get(response, 0, messageSize);
            return (response);
        } catch (SocketTimeoutException e) {
            cause = e;
            return null;
        } catch (IOException e) {
            cause = e;
            return null;
        }
    }

    /**
     * Consumes the terminator that ends a frame of a terminated format, checked just for its
     * length. It is read through the header buffer, whose limit is then restored so the next
     * header read takes the whole header.
     */
    private boolean readTermination(ReadableByteChannel channel) throws IOException {
        MessageFormat.Format format = factory.messageFormat.getFormat();
        if ( !format.isTermination() ) {
            return true;
        }
        int readbytes = read(channel, messageFormatBuffer, format.getTerminationSize());
        messageFormatBuffer.clear();
        return readbytes == format.getTerminationSize();
    }

    /**
     * The elapsed time is compared in milliseconds with the stored timeout; a zero timeout never
     * expires.
     */
    public boolean isTimeout(long elapsetime) {
    if ( timeout == 0 ) {
            return false;
        }
        return elapsetime > timeout;
    }
    
    public boolean isTimeout() {
        // True only when the last stored exception was a socket read timeout.
        return cause instanceof SocketTimeoutException;
    }

    void clearLastError() {
        cause = null;
        result = 0;
    }

    /**
     * Accepts 0 through messageBuffer's capacity; with the default capacity 65536 a size of 65537
     * is rejected.
     */
    private boolean isValidMessageSize(int size) {
        return size >= 0 && size <= messageBuffer.capacity();
    }
    
    public byte[] receive() {
        return receiveChannel();
    }

    /**
     * true selects the byteChannel path, which needs a positive timeout from connect or
     * setTimeout; false reads the socket channel directly.
     */
    public byte[] receive(boolean controltimeout) {
        if ( controltimeout ) {
            return receiveByteChannel();
        }
        return receiveChannel();
    }
    
    public byte[] receiveTest() {
        return receiveChannelTest();
    }
    
    /**
     * Reads one frame straight from the socket channel. result becomes READ_LENGTH when no header
     * bytes arrive and READ_MESSAGE for a bad size, an empty body or a bad terminator. Exceptions
     * leave result 0 and set cause.
     */
    byte[] receiveChannel() {
        int messageSize;
        long readbytes;
        byte[] response;
        try {
            clearLastError();
            // messageFormatBuffer's limit equals the header size here because it was allocated at
            // that size and readTermination clears it after each frame.
            readbytes = read(socketChannel, messageFormatBuffer);
            if (readbytes <= 0) {
                result = SocketDefinition.READ_LENGTH;
                return null;
            }
            messageSize = getMessageSize(factory.messageFormat, messageFormatBuffer);
            if (!isValidMessageSize(messageSize)) {
                cause = new IOException("Invalid message size");
                result = SocketDefinition.READ_MESSAGE;
                return null;
            }
            readbytes = read(socketChannel, messageBuffer, messageSize);
            if (readbytes <= 0) {
                result = SocketDefinition.READ_MESSAGE;
                return null;
            }
            if ( !readTermination(socketChannel) ) {
                result = SocketDefinition.READ_MESSAGE;
                return null;
            }
            messageBuffer.clear();
            messageBuffer.limit(messageSize);
            response = new byte[messageSize];
            messageBuffer.get(response, 0, messageSize);
            return (response);
        } catch (IOException e) {
            cause = e;
            return null;
        } catch ( Exception e ) {
            cause = e;
        }
        return null;
    }

    byte[] receiveChannelTest() {
        byte[] response = null;
        try {
            clearLastError();
            ByteBuffer bb = ByteBuffer.allocate(2);
            System.out.println("A");
            byteChannel.read(bb);
            System.out.println("B");
            return response;
        } catch (IOException e) {
            cause = e;
            return null;
        } catch ( Exception e ) {
            cause = e;
        }
        return null;
    }

    /**
     * Same frame reading as receiveChannel but through byteChannel, so a stalled peer ends in a
     * SocketTimeoutException stored in cause.
     */
    byte[] receiveByteChannel() {
        int messageSize;
        long readbytes;
        byte[] response;

        try {
            clearLastError();
            readbytes = read(byteChannel, messageFormatBuffer);
            if (readbytes <= 0) {
                result = SocketDefinition.READ_LENGTH;
                return null;
            }
            messageSize = getMessageSize(factory.messageFormat, messageFormatBuffer);
            if (!isValidMessageSize(messageSize)) {
                cause = new IOException("Invalid message size");
                result = SocketDefinition.READ_MESSAGE;
                return null;
            }
            readbytes = read(byteChannel, messageBuffer, messageSize);
            if (readbytes <= 0) {
                result = SocketDefinition.READ_MESSAGE;
                return null;
            }
            if ( !readTermination(byteChannel) ) {
                result = SocketDefinition.READ_MESSAGE;
                return null;
            }
            messageBuffer.clear();
            messageBuffer.limit(messageSize);
            response = new byte[messageSize];
            messageBuffer.get(response, 0, messageSize);
            return (response);
        } catch ( SocketTimeoutException e ) {
            cause = e;
            return null;
        } catch ( IOException e ) {
            cause = e;
            return null;
        } catch ( Exception e ){
            cause = e;
            return null;
        }
    }
    
    public String getMessage() {
        // Returns "undefined" with no stored exception, else its message, falling back to toString
        // when the message is null.
        return cause == null ? "undefined" : cause.getMessage() == null ? cause.toString() : cause.getMessage();
    }

    public SocketChannel getSocketChannel() {
        return socketChannel;
    }

    public void setSocketChannel(SocketChannel socketChannel) {
        this.socketChannel = socketChannel;
    }

    public boolean hasCause() {
        return (cause != null);
    }
    
    public Exception cause() {
        return cause;
    }
    
    public void cause(Exception cause) {
        this.cause = cause;
    }

    public ReadableByteChannel getByteChannel() {
        return byteChannel;
    }

    public void setByteChannel(ReadableByteChannel byteChannel) {
        this.byteChannel = byteChannel;
    }

    /**
     * Code set by the receive methods: 0 after success or an exception, otherwise READ_LENGTH or
     * READ_MESSAGE.
     */
    public final int result() {
        return result;
    }
    
    public final MessageFormat getProtocol() {
        return factory.messageFormat;
    }
    
    public final long getStartTick() {
        return startTick;
    }

    public final void setStartTick() {
        this.startTick = System.currentTimeMillis();
    }

    public final int getElapse() {
        // Time since the last setStartTick call, converted from milliseconds by Util.ms2seconds;
        // before any call startTick is 0.
        return (Util.ms2seconds(System.currentTimeMillis() - startTick));
    }
}
