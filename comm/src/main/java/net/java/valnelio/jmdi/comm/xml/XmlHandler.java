package net.java.valnelio.jmdi.comm.xml;

import java.util.Hashtable;

/**
 * Interface for objects that create XML from a sequence of document
 * events and decode XML into such events.
 */


public interface XmlHandler {

	
	/**
	 * Get the contents of the document so far.
	 * @return the encoded bytes so far
	 */
	public byte[] getEncodedBytes()  throws Exception;

    	/**
     	 * Decode the XML bytes and pass the parsed events to the handler.
         * @param handler the handler receiving the events
         * @param doc  the bytes to decode
         * @param start the beginning offset of the bytes
         * @param len the length to transform
     	 */
	public void decode(DocHandler handler, byte[] doc, int start, int len) throws Exception;

		// the following methods build up the encoded document

		/**
		 * called at the end of the doc
		 */ 
		public void endDocument()  throws Exception;

		/**
		 * Write an end tag.
		 * @param name - the qualified tag name
		 */
		void endElement(String name)  throws Exception;

		/**
		 * called at the beginning of the doc
		 */ 
		public void startDocument()  throws Exception;


		/**
		 * Write a start tag.
		 * @param name - the qualified tag name
		 * @param args - the attributes of the tag
		 */
		void startElement(String name, Hashtable args)  throws Exception;

		/**
		 * Write the text between the elements
		 * @param text - the text
		 */
		void text(String text)  throws Exception;
}
