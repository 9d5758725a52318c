/*
 * Gson deserializer that reads a ServerAddress from a JSON string through
 * ServerAddress.parseServerAddress, reading back what ServerAddressSerializer writes.
 */
package com.evranix.core.socket.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.evranix.core.socket.util.exception.ServerAddressFormatException;

import java.lang.reflect.Type;

public class ServerAddressDeserializer implements JsonDeserializer<ServerAddress> {

    @Override
    public ServerAddress
            deserialize(JsonElement je,
                    Type type,
                    JsonDeserializationContext jdc) throws JsonParseException {

        // JSON null and JSON objects both give null instead of an error.
        if (je.isJsonNull()) {
            return null;
        }

        if (je.isJsonObject()) {
            return null;
        }

        // Arrays leave this empty, and parseServerAddress rejects empty text. Numbers are
        // primitives too, so 8080 becomes "8080", a single part that fails with "Not enough
        // information".
        String sa = "";

        if (je.isJsonPrimitive()) {
            sa = je.getAsString();
        }

        try {
            return ServerAddress.parseServerAddress(sa);
        } catch (ServerAddressFormatException e) {
            throw new JsonParseException(e);
        }
    }
}
