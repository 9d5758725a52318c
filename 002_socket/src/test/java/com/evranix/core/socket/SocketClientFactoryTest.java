package com.evranix.core.socket;

import static com.evranix.core.socket.TestServer.factory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evranix.core.socket.util.MessageFormat;

import java.nio.charset.StandardCharsets;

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
        assertFalse(f.block);
        assertFalse(f.tcpnodelay);

        f = factory("host", "127.0.0.1", "service", "9090", "timeout", "3", "block", "YES");
        assertEquals("127.0.0.1", f.host());
        assertEquals(9090, f.service().intValue());
        assertEquals(3, f.timeout().intValue());
        assertEquals(MessageFormat.MESSAGEFORMAT_DEFAULT, f.messageFormat());
        assertTrue(f.block);
        assertTrue(f.tcpnodelay);

        for (String[] bad : new String[][] {{"framework", "other"}, {"framework", "netty", "transport", "datagram"}}) {
            try {
                factory(bad);
                fail(String.join(" ", bad));
            } catch (Exception e) {
                assertTrue(e.getMessage().startsWith("Invalid"));
            }
        }
    }
}
