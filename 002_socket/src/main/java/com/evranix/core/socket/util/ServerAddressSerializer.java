package com.evranix.core.socket.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Serializing always throws, so Gson can read addresses with this setup but never write them.
 */
public class ServerAddressSerializer implements JsonSerializer<ServerAddress> {

    @Override
    public JsonElement
            serialize(ServerAddress t, Type type, JsonSerializationContext jsc) {

        throw new UnsupportedOperationException("Not supported yet.");
    }
}
