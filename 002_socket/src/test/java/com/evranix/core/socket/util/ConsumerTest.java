/*
 * Tests Consumer.internalProcess against an E2-framed server. A reply that echoes the
 * requirement's origin and target returns its numeric code, and a reply naming other parties gives
 * ERROR_INVALIDRESPONSE. A server that closes without answering gives ERROR_PROCESS, and a refused
 * connection gives ERROR_CONNECT with the exception kept.
 */
package com.evranix.core.socket.util;

import static com.evranix.core.socket.TestServer.readFrame;
import static com.evranix.core.socket.TestServer.utf8;
import static com.evranix.core.socket.TestServer.writeFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evranix.core.socket.TestServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ConsumerTest {

    /**
     * Calls internalProcess as a consumer of the service would.
     */
    static class ServiceConsumer extends Consumer {
        ServiceConsumer() {
            super("billing");
        }

        long process(String command, String options) {
            return internalProcess(command, options);
        }
    }

    @Test
    public void internalProcess() throws Exception {
        // Requirement: origin|target|command|options; the reply is origin|target|options, or a
        // reply for another service when the command is "other".
        try (TestServer server = new TestServer((in, out) -> {
            while (true) {
                String[] f = new String(readFrame(in, "E2"), StandardCharsets.UTF_8).split("\\|");
                // The options field is sent back as the code, so the options "7" make the call
                // return 7.
                writeFrame(out, "E2", utf8(f[2].equals("other") ? "x|y|1" : f[0] + "|" + f[1] + "|" + f[3]));
            }
        })) {
            ServiceConsumer consumer = new ServiceConsumer();
            consumer.setup("127.0.0.1", String.valueOf(server.port()));
            assertEquals(7, consumer.process("start", "7"));
            assertEquals(8, consumer.process("stop", "8"));
            // The reply x|y|1 matches neither the consumer's origin nor its target, so its code 1
            // is not returned.
            assertEquals(ConsumerDefinition.ERROR_INVALIDRESPONSE, consumer.process("other", "9"));
            consumer.release();
        }

        // This server reads one frame and returns, which closes the socket, so no response ever
        // arrives.
        try (TestServer server = new TestServer((in, out) -> readFrame(in, "E2"))) {
            ServiceConsumer consumer = new ServiceConsumer();
            consumer.setup("127.0.0.1", String.valueOf(server.port()));
            assertEquals(ConsumerDefinition.ERROR_PROCESS, consumer.process("start", null));
            consumer.release();
        }

        ServiceConsumer consumer = new ServiceConsumer();
        // Nothing listens here, so the call fails at connect before any command is sent.
        consumer.setup("127.0.0.1", String.valueOf(TestServer.deadPort()));
        assertEquals(ConsumerDefinition.ERROR_CONNECT, consumer.process("start", null));
        assertNotNull(consumer.getLastException());
    }
}
