/*
 * Tests ServerAddress parsing and its Gson adapters. The text is host:service with an optional
 * :timeout, spaces around separators are allowed, and an optional name@ prefix is accepted. A ";"
 * between host and service and ${...} expansion from system properties also work. Bad input is
 * rejected, and the address round-trips through JSON as a single string.
 */
package com.evranix.core.socket.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.evranix.core.socket.util.exception.ServerAddressFormatException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

public class ServerAddressTest {

    @Test
    public void parseServerAddress() throws Exception {
        ServerAddress sa = ServerAddress.parseServerAddress("127.0.0.1:8080");
        assertEquals("127.0.0.1", sa.getHost());
        assertEquals(8080, sa.getService().intValue());
        // With no timeout given, the timeout is 0.
        assertEquals(0, sa.getTimeout());

        sa = ServerAddress.parseServerAddress("127.0.0.1 : 8080 : 30");
        assertEquals(30, sa.getTimeout());

        System.setProperty("EVRANIX_TEST_PORT", "9090");
        // ";" separates host and service here just as ":" does, and the port comes from the system
        // property set just above.
        sa = ServerAddress.parseServerAddress("main@127.0.0.2;${EVRANIX_TEST_PORT}:5");
        assertEquals("main", sa.getName());
        assertEquals("127.0.0.2", sa.getHost());
        assertEquals(9090, sa.getService().intValue());
        assertEquals(5, sa.getTimeout());

        // Each must throw ServerAddressFormatException: a non-numeric timeout with or without a
        // name, an undefined variable, and a host with no service.
        for (String bad : new String[] {"127.0.0.1:8080:x", "n@127.0.0.1:8080:x", "127.0.0.1:${EVRANIX_UNDEFINED}", "127.0.0.1"}) {
            try {
                ServerAddress.parseServerAddress(bad);
                fail(bad);
            } catch (ServerAddressFormatException e) {
                // refused
            }
        }
    }

    @Test
    public void gsonRoundTrip() throws Exception {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(ServerAddress.class, new ServerAddressSerializer())
                .registerTypeAdapter(ServerAddress.class, new ServerAddressDeserializer())
                .create();
        String json = gson.toJson(ServerAddress.parseServerAddress("main@127.0.0.1:8080:5"));
        // The adapter writes the same text the address was parsed from, as a JSON string rather
        // than an object.
        assertEquals("\"main@127.0.0.1:8080:5\"", json);
        ServerAddress sa = gson.fromJson(json, ServerAddress.class);
        assertEquals("main", sa.getName());
        assertEquals("127.0.0.1", sa.getHost());
        assertEquals(8080, sa.getService().intValue());
        assertEquals(5, sa.getTimeout());
        // An object with no fields deserializes to null instead of throwing.
        assertNull(gson.fromJson("{}", ServerAddress.class));
    }
}
