/*
 * A loopback TCP peer for the socket tests. It binds port 0 so the system picks a free port, and
 * an acceptor daemon thread runs the handler for each accepted socket on a new thread. readFrame
 * and writeFrame encode the A4, E2, E4, N2 and V4 framings in big-endian order with
 * DataInput/DataOutput streams, and framed chains them into a responder. Closing the server socket
 * makes accept throw, which ends the acceptor loop.
 */
package com.evranix.core.socket;

import com.evranix.core.general.DefaultHashMap;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Test peer: a TCP server on 127.0.0.1 at a free port that runs its handler for each connection
 * on a thread of its own, and the frame codec it speaks, written apart from the client's.
 */
public class TestServer implements Closeable {

    public interface Handler {
        void handle(DataInputStream in, DataOutputStream out) throws IOException;
    }

    private final ServerSocket server;

    public TestServer(Handler handler) throws IOException {
        // Port 0 lets the system choose the port, which port() reports; 50 is the backlog of
        // pending connections.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        // The socket is closed when the handler ends. A handler loop ends when the
                        // client closes, because a read then throws EOFException, which is an
                        // IOException.
                        try (socket) {
                            handler.handle(new DataInputStream(socket.getInputStream()),
                                    new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
                        } catch (IOException e) {
                            // the client closed
                        }
                    }).start();
                }
            } catch (IOException e) {
                // the server closed
            }
        });
        // As a daemon, the acceptor doesn't keep the JVM alive when a test leaves the server open.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Answers each frame of the format with one holding "re:" and the payload.
     */
    public static TestServer framed(String format) throws IOException {
        return new TestServer((in, out) -> {
            while (true) {
                // Runs until readFrame throws at end of stream; for example, payload "one" comes
                // back as "re:one".
                writeFrame(out, format, utf8("re:" + new String(readFrame(in, format), StandardCharsets.UTF_8)));
            }
        });
    }

    public static byte[] readFrame(DataInputStream in, String format) throws IOException {
        int size;
        // The A4 header is four ASCII decimal digits, for example "0006" for six bytes.
        if (format.equals("A4")) {
            byte[] header = new byte[4];
            in.readFully(header);
            size = Integer.parseInt(new String(header, StandardCharsets.US_ASCII));
        } else {
            // E4 uses a 4-byte int; E2, N2, V4 and any other format use a 2-byte unsigned short.
            size = format.equals("E4") ? in.readInt() : in.readUnsignedShort();
        }
        // V4 adds two bytes after the size, which are read and ignored; writeFrame sends zeros
        // there.
        if (format.equals("V4")) {
            in.readUnsignedShort();
        }
        byte[] payload = new byte[size];
        in.readFully(payload);
        // N formats end with a single 0xFF byte. Any other byte, or -1 at end of stream, is
        // refused.
        if (format.startsWith("N") && in.read() != 0xFF) {
            throw new IOException("no terminator");
        }
        return payload;
    }

    public static void writeFrame(DataOutputStream out, String format, byte[] payload) throws IOException {
        switch (format) {
            // %04d pads the length to four digits, so 6 becomes "0006".
            case "A4": out.write(String.format("%04d", payload.length).getBytes(StandardCharsets.US_ASCII)); break;
            case "E4": out.writeInt(payload.length); break;
            // writeShort keeps the low 16 bits of the length.
            case "V4": out.writeShort(payload.length); out.writeShort(0); break;
            default: out.writeShort(payload.length);
        }
        out.write(payload);
        if (format.startsWith("N")) {
            out.write(0xFF);
        }
        // The stream is buffered, so without the flush the frame would stay in the
        // BufferedOutputStream and the peer would wait.
        out.flush();
    }

    public static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A factory built from settings given as key, value, key, value...
     */
    public static SocketClientFactory factory(String... keyValues) throws Exception {
        DefaultHashMap<String, String> settings = new DefaultHashMap<>();
        // Pairs are read two at a time; an odd count leaves the last key without a value and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            settings.put(keyValues[i], keyValues[i + 1]);
        }
        return SocketClientFactory.createFactory(settings);
    }

    /**
     * A port on 127.0.0.1 where nothing listens.
     */
    public static int deadPort() throws IOException {
        // The socket is closed on return, so the port it held is left with no listener.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
