/*
 * Exercises the default socket client against a local TestServer. It covers every connect entry
 * point: names resolved from hosts and services files in a temporary configuration folder, a
 * literal address and port, a ServerAddress, and factory settings. It also covers close and the
 * date and time stamps, refused and unresolvable connects, framed exchanges in five message
 * formats, the oversize-reply check, and raw unframed sends and reads. The tests share process
 * state through the evranix.root system property and the static maximum buffer size, which is put
 * back in a finally block.
 */
package com.evranix.core.socket;

import static com.evranix.core.socket.TestServer.factory;
import static com.evranix.core.socket.TestServer.utf8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evranix.core.socket.util.ServerAddress;
import com.evranix.core.stream.StreamPacket;

import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultSocketClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void connectAndClose() throws Exception {
        try (TestServer server = TestServer.framed("E2")) {
            File root = folder.getRoot();
            Files.writeString(new File(root, "hosts").toPath(), "127.0.0.1 evranixhost\n");
            Files.writeString(new File(root, "services").toPath(), "evranixtest " + server.port() + "/tcp\n");
            System.setProperty("evranix.root", root.getPath());
            String port = String.valueOf(server.port());

            DefaultSocketClient[] clients = new DefaultSocketClient[5];
            for (int i = 0; i < clients.length; i++) {
                clients[i] = new DefaultSocketClient();
            }
            assertTrue(clients[0].connect("evranixhost", "evranixtest"));
            assertTrue(clients[1].connect("evranixhost", "evranixtest", false, 0));
            assertTrue(clients[2].connect("127.0.0.1", server.port()));
            assertTrue(clients[3].connect(new ServerAddress("127.0.0.1", server.port())));
            // This client takes host and service from settings, so the connect call that follows
            // has no arguments.
            clients[4] = new DefaultSocketClient(factory("host", "127.0.0.1", "service", port));
            assertTrue(clients[4].connect());
            for (DefaultSocketClient client : clients) {
                assertTrue(client.isConnected());
                assertNotNull(client.getConnectDate());
                assertNotNull(client.getConnectTime());
                client.close();
                assertFalse(client.isOpen());
                assertNotNull(client.getCloseDate());
                assertNotNull(client.getCloseTime());
            }
        }

        DefaultSocketClient refused = new DefaultSocketClient();
        // deadPort gives a port whose listener is already closed, so the connect is refused and
        // the message must be set to something other than "undefined".
        assertFalse(refused.connect("127.0.0.1", TestServer.deadPort()));
        assertFalse(refused.isConnected());
        assertNotEquals("undefined", refused.getMessage());

        // The cast needs a Unix-like JVM with the com.sun.management extension; the descriptor
        // count is used to detect sockets left open.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long descriptors = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 10; i++) {
            // A name under .invalid never resolves, so each of the ten connects fails. The
            // descriptor count afterwards may not exceed the count before.
            assertFalse(refused.connect("nosuchhost.invalid", 80, false, true, 1));
        }
        assertTrue(os.getOpenFileDescriptorCount() <= descriptors);
    }

    @Test
    public void framedMessages() throws Exception {
        // Each format is run against a server that frames the same way. A wrong header width, byte
        // order or terminator shows up as a wrong payload or a stalled read.
        for (String format : new String[] {"A4", "E2", "E4", "N2", "V4"}) {
            try (TestServer server = TestServer.framed(format)) {
                DefaultSocketClient client = new DefaultSocketClient(factory("host", "127.0.0.1",
                        "service", String.valueOf(server.port()), "timeout", "5", "messageformat", format));
                assertTrue(client.connect());
                assertArrayEquals(format, utf8("re:one"), client.process(utf8("one")));
                assertArrayEquals(format, utf8("re:two"), client.process(utf8("two")));
                // send returns the bytes written: the payload length plus the header size plus the
                // terminator size. For example, an N2 frame of "three" is a two-byte size, five
                // bytes and one 0xFF byte.
                assertEquals(format, 5 + client.getProtocol().getSize() + client.getProtocol().getFormat().getTerminationSize(),
                        client.send("three"));
                assertArrayEquals(format, utf8("re:three"), client.receive());
                // Only the first 4 of the 5 buffer bytes count, so the server sees "four". The
                // exchange of "five" that follows proves no stray byte was left in the stream.
                client.send(client.getSocketChannel(), new StreamPacket(utf8("four!"), 4));
                assertArrayEquals(format, utf8("re:four"), client.receive(true));
                assertArrayEquals(format, utf8("re:five"), client.process(utf8("five")));
                client.close();
            }
        }

        // The cap of 8 bytes is below the 9 the server announces, so process must give null and
        // set the message without reading a payload.
        DefaultSocketClient.setMaxMessageBufferSize(8);
        try (TestServer server = new TestServer((in, out) -> {
            TestServer.readFrame(in, "E2");
            // This E2 header declares 9 bytes and no payload follows, so only the size check can
            // end the call.
            out.writeShort(9);
            out.flush();
        })) {
            DefaultSocketClient client = new DefaultSocketClient(factory("host", "127.0.0.1",
                    "service", String.valueOf(server.port()), "timeout", "5"));
            assertTrue(client.connect());
            assertNull(client.process(utf8("big")));
            assertEquals("Invalid message size", client.getMessage());
            client.close();
        } finally {
            // The cap is static, so it is restored here for the tests that follow.
            DefaultSocketClient.setMaxMessageBufferSize(DefaultSocketClient.MESSAGEBUFFERSIZE_DEFAULT);
        }
    }

    @Test
    public void rawMessages() throws Exception {
        // The server has no framing: whatever arrives is written straight back.
        try (TestServer server = new TestServer((in, out) -> {
            byte[] buffer = new byte[64];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        })) {
            DefaultSocketClient client = new DefaultSocketClient();
            assertTrue(client.connect("127.0.0.1", server.port(), 5));
            client.close();
            assertTrue(client.connect("127.0.0.1", server.port()));
            // The first echo is read in blocking mode and the second in non-blocking mode, so both
            // read paths are checked.
            client.configureBlocking(true);
            assertEquals(4, client.rawSend(utf8("echo"), 4));
            ByteBuffer buffer = ByteBuffer.allocate(4);
            // smartRead fills the 4-byte buffer and returns how many bytes it read.
            assertEquals(4, DefaultSocketClient.smartRead(client, buffer));
            assertArrayEquals(utf8("echo"), buffer.array());
            assertEquals(4, client.rawSend(utf8("ping"), 4));
            client.configureBlocking(false);
            assertArrayEquals(utf8("ping"), client.rawReceive(4));
            assertArrayEquals(utf8("pong"), client.rawProcess(utf8("pong")));
            client.close();
        }
    }
}
