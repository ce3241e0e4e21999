package net.java.valnelio.jmdi.comm;

/**
 * Marks the receiver that a transport hands its incoming messages to
 * (see TransportInterface.setMessageHandler).
 */
public interface MessageHandler {
}
