/*
 * Describes how a message is framed: a Format kind plus an integer size. It is built directly or
 * parsed from text such as "E2", where the first letter picks the Format by its key and the rest
 * is the size. Each Format also carries a numeric value and optional termination bytes. Only NAVIS
 * has termination set, with a one-byte terminator.
 */
package com.evranix.core.socket.util;

import com.google.common.base.Strings;
import com.evranix.core.socket.util.exception.InvalidMessageFormat;
import com.evranix.core.socket.util.exception.InvalidMessageFormatArgument;
import com.evranix.core.socket.util.exception.InvalidMessageFormatFormat;
import com.evranix.core.socket.util.exception.InvalidMessageFormatSize;
import com.evranix.core.socket.util.exception.MessageFormatException;

public class MessageFormat {

    /**
     * Big-endian with size 2, the same result that parsing "E2" gives.
     */
    public static final MessageFormat MESSAGEFORMAT_DEFAULT = new MessageFormat(MessageFormat.Format.BIG_ENDIAN, 2);

    public enum Format {

        ASCII(1, "A"),
        BCD(2, "B"),
        BIG_ENDIAN(0, "E"),
        /**
         * The four-argument constructor turns termination on and takes terminationSize from the
         * array length, which is 1 here.
         */
        NAVIS(4, "N", true, new byte[]{(byte) 0xFF}),
        VISA(3, "V");

        private final int value;
        private final String key;
        private final boolean termination;
        private final int terminationSize;
        private final byte[] terminationValue;

        /**
         * Formats built this way have terminationSize 0 and a null terminationValue, so callers
         * should check isTermination before using the bytes.
         */
        private Format(int value, String key) {
            this.value = value;
            this.key = key;
            this.termination = false;
            this.terminationSize = 0;
            this.terminationValue = null;
        }

        private Format(int value, String key, boolean termination, byte[] terminationValue) {
            this.value = value;
            this.key = key;
            this.termination = termination;
            this.terminationSize = terminationValue.length;
            this.terminationValue = terminationValue;

        }

        public int getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }

        public boolean isTermination() {
            return termination;
        }

        public int getTerminationSize() {
            return terminationSize;
        }

        /**
         * Returns the enum's own array, so writing into it changes it for every user of this
         * Format.
         */
        public byte[] getTerminationValue() {
            return terminationValue;
        }

    }

    private Format format;
    private int size;

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Leaves format null and size 0. parseMessageFormat fills them through the setters.
     */
    protected MessageFormat() {
    }

    public MessageFormat(Format aformat, int asize) {
        this.format = aformat;
        this.size = asize;
    }

    /**
     * Throws NullPointerException for null, InvalidMessageFormatArgument for blank text,
     * InvalidMessageFormat for a single character, InvalidMessageFormatFormat for an unknown first
     * letter and InvalidMessageFormatSize for a non-numeric remainder.
     */
    public static MessageFormat
            parseMessageFormat(String s) throws MessageFormatException {

        if (s == null) {
            throw new NullPointerException();
        }

        String value = s.trim();

        if (Strings.isNullOrEmpty(value)) {
            throw new InvalidMessageFormatArgument();
        }

        if (value.length() < 2) {
            throw new InvalidMessageFormat();
        }

        MessageFormat mf = new MessageFormat();

        // Matching is case-sensitive, so "e2" is rejected as an unknown format.
        String key = String.valueOf(value.charAt(0));

        if (key.equals(MessageFormat.Format.ASCII.getKey())) {
            mf.setFormat(MessageFormat.Format.ASCII);
        } else if (key.equals(MessageFormat.Format.BCD.getKey())) {
            mf.setFormat(MessageFormat.Format.BCD);
        } else if (key.equals(MessageFormat.Format.BIG_ENDIAN.getKey())) {
            mf.setFormat(MessageFormat.Format.BIG_ENDIAN);
        } else if (key.equals(MessageFormat.Format.NAVIS.getKey())) {
            mf.setFormat(MessageFormat.Format.NAVIS);
        } else if (key.equals(MessageFormat.Format.VISA.getKey())) {
            mf.setFormat(MessageFormat.Format.VISA);
        } else {
            throw new InvalidMessageFormatFormat();
        }

        // Trimming happens only at the ends. " V12 " gives VISA size 12, but in "V 12" the
        // remainder " 12" fails parseInt and raises InvalidMessageFormatSize.
        value = value.substring(1);

        try {
            mf.setSize(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            throw new InvalidMessageFormatSize();
        }

        return mf;
    }
}
