package com.evranix.core.stream;

/**
 * Bytes ready to be sent: a buffer and how many of its bytes count.
 */
public class StreamPacket {

    /**
     * The array is kept, not copied, so later writes to it change what is sent.
     */
    private final byte[] convertBuffer;
    private final int convertSize;

    public StreamPacket(byte[] convertBuffer, int convertSize) {
        this.convertBuffer = convertBuffer;
        this.convertSize = convertSize;
    }

    public byte[] getConvertBuffer() {
        return convertBuffer;
    }

    public int getConvertSize() {
        return convertSize;
    }
}
