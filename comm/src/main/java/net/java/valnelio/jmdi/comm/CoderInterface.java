package net.java.valnelio.jmdi.comm;

/**
 * The coder a transport uses to turn messages into bytes and back.
 */
public interface CoderInterface extends ObjectCoder {
}
