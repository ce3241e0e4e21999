package net.java.valnelio.jmdi.comm.xml;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.jmdi.comm.CoderBuffer;
import net.java.valnelio.jmdi.comm.CoderInterface;
import net.java.valnelio.jmdi.comm.ObjectCoder;
import net.java.valnelio.jmdi.fblock.FunctionBlock;

/**
 *	This coder encodes CoderBuffer instances into XML and decodes
 *	XML back into CoderBuffer instances, using an ArgXmlCoder.
 */
public class DefaultXmlCoder extends FunctionBlock implements CoderInterface {
	ArgArray  config;

	/**
	 * Encode the message with an ArgXmlCoder and mark the content type
	 * as XML.
	 * @param cb the coder buffer containing the messages
	 */
	public void encode(CoderBuffer cb)  throws Exception{
		// A fresh ArgXmlCoder per call means no coder state is carried between messages.
		ObjectCoder defObjectCoder  = new ArgXmlCoder();
		defObjectCoder.encode(cb);

		// Set only after encode returns normally. If encode throws, the content type is left
		// untouched.
		cb.getProperties().put("contentType", "text/xml");
	}

	/**
	 * Decode the XML message into a CoderBuffer message with an ArgXmlCoder
	 * @param cb the coder buffer to be filled in with the message
	 */
	public void decode(CoderBuffer cb)  throws Exception{
		ObjectCoder defObjectCoder  = new ArgXmlCoder();
		defObjectCoder.decode(cb);
	}

}
