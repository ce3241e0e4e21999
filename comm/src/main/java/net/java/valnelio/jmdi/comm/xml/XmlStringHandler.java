package net.java.valnelio.jmdi.comm.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

import net.java.valnelio.common.util.Log;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * This coder manipulates the XML encoding with strings.
 * It is still "knowledge free" and does not know anything
 * about the global XML structure.
 */
public class XmlStringHandler implements XmlHandler, DocHandler {

	Log log = Log.getLogger("net.java.valnelio.jmdi.comm.xml.XmlStringHandler");
	/**
	 * Store the resulting XML message in a string buffer
	 */
	StringBuffer buf;
	/**
	 * is there a \n in the buf at the end?  - indicates that last item wrote a nl and that the indent still needs to be written before the next element
	 */
	boolean nlWasLast;
	/**
	 * set to calc indent to make the output nice and pretty
	 */
	boolean prettyPrint = true;
	StringBuffer indent;

	int lineNum;

	/**
	 * Get the contents of the document so far.
	 * @return the encoded bytes so far
	 */
	public byte[] getEncodedBytes() {
		// Uses the platform default charset, the same one decode's InputStreamReader uses. Throws
		// NullPointerException before startDocument has run.
		return buf.toString().getBytes();
	}

    	/**
     	 * Decode the XML bytes and pass the parsed events to the handler.
         * @param handler the handler receiving the events
         * @param doc  the bytes to decode
         * @param strt the beginning offset of the bytes
         * @param len the length to transform
     	 */
	public void decode(DocHandler handler, byte[] doc, int strt, int len) throws Exception {
		// decode the buf in to an XML pull parser
		ByteArrayInputStream bio = new ByteArrayInputStream(doc, strt, len);
		Reader rdr = new InputStreamReader(bio);
		XmlPullParser xpp = new KXmlParser();
		xpp.setInput(rdr);

		int eventType = xpp.getEventType();

		// START_DOCUMENT is dispatched before the first next(). END_DOCUMENT ends the loop without
		// being dispatched, and endDocument is called once after the loop.
		do {
			// call handler methods in the docHandler
			handler.location(xpp.getLineNumber());

			if (eventType == XmlPullParser.START_DOCUMENT) {
				handler.startDocument();
			} else if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				Hashtable attr = new Hashtable();
				for (int i = 0; i < xpp.getAttributeCount(); i++) {
					// A Hashtable keeps no attribute order, and a repeated attribute name keeps
					// only the last value.
					attr.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
				}
				handler.startElement(tag, attr);
			} else if (eventType == XmlPullParser.END_TAG) {
				handler.endElement(xpp.getName());
			} else if (eventType == XmlPullParser.TEXT ||
					eventType == XmlPullParser.CDSECT ||
					eventType == XmlPullParser.ENTITY_REF) {
				handler.text(xpp.getText());
			}
			eventType = xpp.next();
		} while(eventType != XmlPullParser.END_DOCUMENT);

    		handler.endDocument();
    	}

	/**
	 * tell the handler where we are in the document.
	 */
	public void location(int line) {
		lineNum = line;
	}

	/**
	 * Start the doc by writing the XML declaration.
	 */
	public void startDocument() throws Exception {
		// Discards any earlier output. This must run before the other writer methods, which use
		// buf and indent.
		buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\"?>");
		if (prettyPrint) {
			buf.append("\n\n");
			nlWasLast = true;
			indent = new StringBuffer();
		}
	}

	/**
	 * End the doc.  Nothing needs to be written.
	 */
	public void endDocument() throws Exception {
	}


	/**
	 * Start an element with the given attributes
	 */
	public void startElement(String name, Hashtable h) throws Exception {
		Enumeration attrs = h.keys();
		if (prettyPrint) {
			if (!nlWasLast) buf.append("\n");
			buf.append(indent.toString());

		}
		buf.append("<" + name);
		// Attributes are written in Hashtable enumeration order, not the order they were put.
		while (attrs.hasMoreElements()) {
			String aname = (String)attrs.nextElement();
			String aval = (String)h.get(aname);
			buf.append(" " + aname + "=\"" + escapeAttr(aval) + "\"");
		}
		buf.append(">");
		if (prettyPrint) {
			nlWasLast = false;
			// One space per open element. endElement removes it again, so an end tag without a
			// matching start throws StringIndexOutOfBoundsException.
			indent.append(" ");
		}
	}

	/**
	 * Escape the characters that may not appear literally in a
	 * double-quoted attribute value.
	 */
	private static String escapeAttr(String value) {
		StringBuffer sb = new StringBuffer();
		// A null value throws NullPointerException.
		for (int i=0; i<value.length(); i++) {
			char c = value.charAt(i);
			if (c == '<') sb.append("&lt;");
			else if (c == '&') sb.append("&amp;");
			else if (c == '"') sb.append("&quot;");
			else sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * For the end of an element
	 */
	public void endElement(String name) throws Exception {
		if (prettyPrint) {
			indent.setLength(indent.length()-1);
			// The indent is written only after a newline, so an element holding text closes on its
			// own line, as in "<a>x</a>".
			if ( nlWasLast) buf.append(indent.toString());
		}
		buf.append("</" + name+ ">");
		if (prettyPrint) {
				buf.append("\n");
				nlWasLast = true;
		}
	}

	/**
	 * Append text, escaping '<' and '&'
	 */
	public void text(String str) throws Exception {
		for (int i=0; i<str.length(); i++) {
			char c = str.charAt(i);
			// Quotes are left as is, because they are allowed in element text.
			if (c == '<') buf.append("&lt;");
			else if (c == '&') buf.append("&amp;");
			else buf.append(c);
		}
		nlWasLast = false;
	}
}
