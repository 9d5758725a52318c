package com.evranix.root;

import com.evranix.core.general.SystemProperty;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configuration folder, named by the system property evranix.root (the working folder when unset),
 * and expansion of ${NAME} variables.
 */
public class ConfigurationRoot {

    private static final String ROOT = "evranix.root";
    /**
     * [^}]+ keeps a name from crossing a closing brace, and an empty ${} never matches, so it
     * stays as written.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * Replaces each ${NAME} by the system property NAME, else the environment variable NAME. An
     * undefined one throws when strict is true and is left as it is when false.
     */
    public static String expandVariable(String value, boolean strict) throws Exception {
        Matcher matcher = VARIABLE.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            // Inserted values are not scanned again, so a value holding ${...} stays literal.
            String expanded = SystemProperty.get(matcher.group(1));
            if (expanded == null) {
                if (strict) {
                    throw new Exception("Undefined variable " + matcher.group(1));
                }
                // group() is the whole ${NAME}, so the text is kept as written.
                expanded = matcher.group();
            }
            // quoteReplacement keeps a '$' or '\' in the value from being read as a group
            // reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(expanded));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static String expandVariable(String value) throws Exception {
        return expandVariable(value, false);
    }

    /**
     * The hosts file of the configuration folder, in the format of /etc/hosts.
     */
    public static String getHostsFileName() {
        // Read on each call, so setting evranix.root later takes effect; unlike SystemProperty,
        // the environment is not consulted.
        return new File(System.getProperty(ROOT, "."), "hosts").getPath();
    }

    /**
     * The services file of the configuration folder, in the format of /etc/services.
     */
    public static String getServicesFileName() {
        return new File(System.getProperty(ROOT, "."), "services").getPath();
    }
}
