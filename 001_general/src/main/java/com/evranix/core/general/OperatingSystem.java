package com.evranix.core.general;

/**
 * Facts about the operating system the JVM runs on.
 */
public class OperatingSystem {

    public static boolean isWindows() {
        // An unset os.name reads as empty, so the answer is false.
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
