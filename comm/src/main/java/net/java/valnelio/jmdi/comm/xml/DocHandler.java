package net.java.valnelio.jmdi.comm.xml;

import java.util.Hashtable;

/**
 * Receives the contents of a document as a sequence of events,
 * exchanged as strings to make it more portable.
 */

public interface DocHandler {

	/**
	 * This is invoked by the coder to tell the handler where it is in the
	 * file.
	 * @param line the line number in the document
	 */
	public void location(int line) ;

	/**
	 * called at the beginning of the doc
	 */ 
	public void startDocument()  throws Exception;

	/**
	 * called at the end of the doc
	 */ 
	public void endDocument()  throws Exception;

	/**
	 * Called for a start tag.
	 * @param name - the qualified tag name
	 * @param args - the attributes of the tag
	 */
        void startElement(String name, Hashtable args)  throws Exception;

	/**
	 * Called for an end tag.
	 * @param name - the qualified tag name
	 */
	void endElement(String name)  throws Exception;

	/**
	 * Called with the text between the elements
	 * @param text - the text
	 */
	void text(String text)  throws Exception;
}
