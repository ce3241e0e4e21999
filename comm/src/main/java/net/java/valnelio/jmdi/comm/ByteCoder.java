package net.java.valnelio.jmdi.comm;

/**
 * A ByteCoder transforms the coded bytes of a CoderBuffer (wrapping,
 * compressing, multipart framing...).  On the way out the object coder runs
 * first, then startEncode of every byte coder, then their encode; on the way
 * in the byte coders decode in the reverse order, then the object coder.
 */
public interface ByteCoder {

    /** Reserve the room the coding needs (CoderBuffer.adjustLength). */
    public void startEncode(CoderBuffer cb) throws Exception;

    public void encode(CoderBuffer cb) throws Exception;

    public void startDecode(CoderBuffer cb) throws Exception;

    public void decode(CoderBuffer cb) throws Exception;

    /** Called when the buffer is done with. */
    public void finish(CoderBuffer cb) throws Exception;
}
