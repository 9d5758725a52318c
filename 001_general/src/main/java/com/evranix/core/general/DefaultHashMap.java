package com.evranix.core.general;

import java.util.HashMap;

/**
 * HashMap that can answer a default value for a missing key.
 */
public class DefaultHashMap<K, V> extends HashMap<K, V> {

    /**
     * Value of key, or defaultValue when the key holds none.
     */
    public V getDefault(Object key, V defaultValue) {
        // A key mapped to null also yields defaultValue, as a missing key does.
        V value = get(key);
        return value == null ? defaultValue : value;
    }
}
