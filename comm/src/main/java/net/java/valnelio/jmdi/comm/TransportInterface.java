package net.java.valnelio.jmdi.comm;

import net.java.valnelio.common.type.ValnelioId;

/**
 * The TransportInterface defines a single interface to connect to a protocol
 * transport.
 */
public interface TransportInterface {

    /** Identifies the address of the remote host */
    public static final ValnelioId REMOTE_HOST = new ValnelioId("valnelio://remotehost");
    /** Identifies the address of the local host */
    public static final ValnelioId LOCAL_HOST = new ValnelioId("valnelio:/");

	/**
	 * Connects to the given address with the given options.
	 */
    public void connect(String address, String options) throws Exception;

	/**
	 * Sets the handler for incoming messages.
	 */
	public void setMessageHandler(MessageHandler mh);

	/**
	 * Returns the handler for incoming messages.
	 */
	public MessageHandler getMessageHandler();
    
    /**
     * Set the coder to use
     */
    public void setCoder(CoderInterface coder);
    
    /**
     * Get the coder in use
     */
    public CoderInterface getCoder();
    
}
