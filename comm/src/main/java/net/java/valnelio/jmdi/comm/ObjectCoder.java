package net.java.valnelio.jmdi.comm;

/**
 * The ObjectCoder interface defines methods that transform between data objects
 * and their coded representation held in a CoderBuffer.
 */
public interface ObjectCoder {

    public void encode(CoderBuffer cBuf) throws Exception;
    public void decode(CoderBuffer cBuf) throws Exception;

}
