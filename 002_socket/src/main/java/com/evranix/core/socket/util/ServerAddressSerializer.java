package com.evranix.core.socket.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a ServerAddress as a JSON string of its text form, which ServerAddressDeserializer reads
 * back.
 */
public class ServerAddressSerializer implements JsonSerializer<ServerAddress> {

    @Override
    public JsonElement
            serialize(ServerAddress t, Type type, JsonSerializationContext jsc) {

        return new JsonPrimitive(t.toString());
    }
}
