/*
 * Tests how SocketClientFactory.createFactory reads its settings. A serveraddress string outranks
 * a separate host, message format and flags fall back to defaults, and yes/no and 0/1 parse as
 * booleans. An unknown framework or transport is rejected. It also checks that createClient
 * followed by connect yields a connected default or netty client, and throws when nothing listens
 * at the port.
 */
package com.evranix.core.socket;

import static com.evranix.core.socket.TestServer.factory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evranix.core.socket.util.MessageFormat;

import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.junit.Test;

public class SocketClientFactoryTest {

    @Test
    public void createFactoryReadsSettings() throws Exception {
        SocketClientFactory f = factory("serveraddress", "127.0.0.1:8080:5", "host", "127.0.0.2",
                "messageformat", "A4", "charset", "UTF-16", "block", "no", "tcpnodelay", "0");
        assertEquals("127.0.0.1", f.host());
        assertEquals(8080, f.service().intValue());
        assertEquals(5, f.timeout().intValue());
        assertEquals(MessageFormat.Format.ASCII, f.messageFormat().getFormat());
        assertEquals(4, f.messageFormat().getSize());
        assertEquals(StandardCharsets.UTF_16, f.charset());
        // block "no" and tcpnodelay "0" both parse as false.
        assertFalse(f.block);
        assertFalse(f.tcpnodelay);

        f = factory("host", "127.0.0.1", "service", "9090", "timeout", "3", "block", "YES");
        assertEquals("127.0.0.1", f.host());
        assertEquals(9090, f.service().intValue());
        assertEquals(3, f.timeout().intValue());
        assertEquals(MessageFormat.MESSAGEFORMAT_DEFAULT, f.messageFormat());
        // Case is ignored for "YES"; tcpnodelay was not set here and comes out true.
        assertTrue(f.block);
        assertTrue(f.tcpnodelay);

        // Each bad combination must throw, and its message must start with "Invalid".
        for (String[] bad : new String[][] {{"framework", "other"}, {"framework", "netty", "transport", "datagram"}}) {
            try {
                factory(bad);
                fail(String.join(" ", bad));
            } catch (Exception e) {
                assertTrue(e.getMessage().startsWith("Invalid"));
            }
        }
    }

    @Test
    public void createClientAndConnect() throws Exception {
        try (TestServer server = TestServer.framed("E2")) {
            String port = String.valueOf(server.port());
            // Both netty transports only connect to the framed server; no message is exchanged, so
            // neither transport's framing is exercised.
            for (String transport : new String[] {"stream", "http"}) {
                SocketClientFactory f = factory("framework", "netty", "transport", transport,
                        "host", "127.0.0.1", "service", port);
                SocketClient client = f.createClient();
                f.connect(client);
                NettySocketClient netty = (NettySocketClient) client.baseClient();
                assertTrue(netty.channel().channel().isActive());
                // The netty timestamps are set by listeners that can run after connect returns, so
                // they are polled instead of read at once.
                awaitNotNull(netty::getConnectTime);
                assertNotNull(netty.getConnectDate());
                netty.close();
                awaitNotNull(netty::getCloseTime);
                assertNotNull(netty.getCloseDate());
            }

            SocketClientFactory f = factory("host", "127.0.0.1", "service", port);
            SocketClient client = f.createClient();
            f.connect(client);
            DefaultSocketClient dsc = (DefaultSocketClient) client.baseClient();
            assertTrue(dsc.isConnected());
            dsc.close();
        }

        String dead = String.valueOf(TestServer.deadPort());
        for (String framework : new String[] {"default", "netty"}) {
            SocketClientFactory f = factory("framework", framework, "host", "127.0.0.1", "service", dead);
            try {
                // A refused connection must surface as an exception with a message in both
                // frameworks, not as a quiet return.
                f.connect(f.createClient());
                fail(framework);
            } catch (Exception e) {
                assertNotNull(e.getMessage());
            }
        }
    }

    /**
     * The netty listeners run on the event loop, after the future's waiters wake.
     */
    private static void awaitNotNull(Supplier<String> value) throws InterruptedException {
        // Polls up to 100 times at 20 ms each, about two seconds, before the final assert.
        for (int i = 0; i < 100 && value.get() == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(value.get());
    }
}
