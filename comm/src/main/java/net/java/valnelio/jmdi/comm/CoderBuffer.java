package net.java.valnelio.jmdi.comm;

import net.java.valnelio.common.type.ArgArray;

/**
 * The CoderBuffer carries a message through the coders: the message ArgArray,
 * its coded bytes (the part of the byte array from start, of the given length)
 * and the properties of the coding ("contentType", "contentEncoding",
 * "byteCodings").
 */
public class CoderBuffer {

    private byte[] buffer;
    private int start;
    private int length;
    private ArgArray properties = new ArgArray();
    private ArgArray message;
    /** room reserved so far before and after the data */
    private int reservedFront;
    private int reservedBack;

    public byte[] getByteBuffer() {
        return buffer;
    }

    /**
     * Set a new byte array; the room reserved in the old one is forgotten.
     */
    public void setByteBuffer(byte[] buffer) {
        this.buffer = buffer;
        reservedFront = 0;
        reservedBack = 0;
    }

    public int getBufferStart() {
        return start;
    }

    public void setBufferStart(int start) {
        this.start = start;
    }

    public int getBufferLength() {
        return length;
    }

    public void setBufferLength(int length) {
        this.length = length;
    }

    public ArgArray getProperties() {
        return properties;
    }

    /**
     * The message being coded.
     */
    public ArgArray getMessage() {
        return message;
    }

    public void setMessage(ArgArray message) {
        this.message = message;
    }

    /**
     * Reserve front more bytes before the start and back more after the end.
     * Each byte coder reserves its own room before any of them encodes, so
     * the reservations add up; the data is moved only when the array lacks
     * the room.
     */
    public void adjustLength(int front, int back) {
        reservedFront += front;
        reservedBack += back;
        if (buffer != null && start >= reservedFront
                && buffer.length - start - length >= reservedBack)
            return;
        byte[] nb = new byte[reservedFront + length + reservedBack];
        if (buffer != null)
            System.arraycopy(buffer, start, nb, reservedFront, length);
        buffer = nb;
        start = reservedFront;
    }
}
