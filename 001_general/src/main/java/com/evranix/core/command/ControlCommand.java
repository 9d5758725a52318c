package com.evranix.core.command;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Plain text control protocol in UTF-8 with fields joined by '|'. A requirement holds origin,
 * target, command and options; a response holds origin, target and a decimal response code.
 */
public class ControlCommand {

    private static final String SEPARATOR = "|";

    private final String origin;
    private final String target;
    /**
     * Only an accepted response sets this; a rejected one leaves the last accepted code in place.
     */
    private long responseCode;

    public ControlCommand() {
        this("", "");
    }

    public ControlCommand(String origin, String target) {
        this.origin = origin;
        this.target = target;
    }

    public byte[] buildCommandRequirement(String command, String options) {
        // A null command or options becomes an empty field, so a requirement always starts with
        // four fields.
        return String.join(SEPARATOR, origin, target,
                command == null ? "" : command,
                options == null ? "" : options).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * True only when the response names this command's origin and target and its code is a
     * number; getResponseCode then gives that code.
     */
    public boolean isCommandResponse(byte[] response, int size) {
        // Pattern.quote is needed because '|' alone is regex alternation. Limit -1 keeps trailing
        // empty fields, so "a|b|" gives three fields with an empty code, which then fails to
        // parse.
        String[] fields = new String(response, 0, size, StandardCharsets.UTF_8).split(Pattern.quote(SEPARATOR), -1);
        if (fields.length != 3 || !fields[0].equals(origin) || !fields[1].equals(target)) {
            return false;
        }
        try {
            // trim lets whitespace around the code, such as a trailing newline, pass.
            responseCode = Long.parseLong(fields[2].trim());
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    public long getResponseCode() {
        return responseCode;
    }
}
