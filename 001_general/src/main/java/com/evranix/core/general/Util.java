package com.evranix.core.general;

/**
 * Small conversions shared by the modules.
 */
public class Util {

    /**
     * "true", "yes" and "1", in any case, are true; anything else is false.
     */
    public static boolean parseBoolean(String value) {
        // Null gives false.
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static int second2ms(int seconds) {
        // Overflows int above 2147483 seconds.
        return seconds * 1000;
    }

    public static int ms2seconds(long ms) {
        // Truncates toward zero: 1999 gives 1, -1999 gives -1.
        return (int) (ms / 1000);
    }
}
