/*
 * Checks Inet name resolution from the hosts and services files in the folder named by
 * evranix.root. Service names map to their tcp port, numeric text passes through, and unknown
 * names give -1. Host lines have ${...} variables expanded before they are matched.
 */
package com.evranix.core.socket.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InetTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void resolveFromConfiguredFiles() throws Exception {
        File root = folder.getRoot();
        Files.writeString(new File(root, "hosts").toPath(),
                "# hosts\n127.0.0.9 other\n${EVRANIX_TEST_NET}.7 evranixhost alias\n");
        Files.writeString(new File(root, "services").toPath(),
                "# services\nevranixtest 4100/udp\nevranixtest 4200/tcp # comment\n");
        System.setProperty("evranix.root", root.getPath());
        System.setProperty("EVRANIX_TEST_NET", "127.0.0");

        // The tcp line gives 4200; the udp line for the same name (4100) and the trailing comment
        // are ignored.
        assertEquals(4200, Inet.resolveService("evranixtest"));
        assertEquals(4300, Inet.resolveService("4300"));
        assertEquals(-1, Inet.resolveService("evranixnone"));

        // ${EVRANIX_TEST_NET}.7 expands to 127.0.0.7. Only the first name on the line resolves,
        // since the second name on it, alias, gives null.
        assertEquals("127.0.0.7", Inet.resolveHost("evranixhost"));
        assertEquals("127.0.0.3", Inet.resolveHost("127.0.0.3"));
        assertNull(Inet.resolveHost("alias"));
    }
}
