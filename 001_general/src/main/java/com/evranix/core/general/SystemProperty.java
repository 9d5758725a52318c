package com.evranix.core.general;

/**
 * Reads a setting from the system properties, falling back to the environment.
 */
public class SystemProperty {

    /**
     * The system property name, else the environment variable name, else null.
     */
    public static String get(String name) {
        // A system property that is set, even to empty, wins over the environment.
        String value = System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }
}
