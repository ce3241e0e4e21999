/*
 * Wraps a coded buffer in a single-part multipart/form-data body and unwraps it again. startEncode
 * asks the buffer to reserve 200 bytes in front and 100 behind. encode then writes the part header
 * just before the data and the closing boundary just after it, and rewrites the content
 * properties. decode skips to the first boundary, reads the part headers, takes exactly
 * Content-Length bytes and restores the inner type and encoding. The helpers share a Buffer whose
 * cursor each read moves forward, so they must be called in this order.
 */
package net.java.valnelio.jmdi.comm;

import java.io.IOException;
import java.util.Hashtable;

import net.java.valnelio.common.util.Hex;
import net.java.valnelio.common.util.Log;

public class MultiPartCoder implements ByteCoder
{																	
	/**
	 * Goes in front of "multipart/" both when checking and when writing the content type;
	 * parseContentType lowercases the incoming type first, so a prefix with capitals would never
	 * match.
	 */
	protected String headerPrefix = "";
	/**
	 * Used for every encoded body and as the fallback when a decoded content type has no
	 * "boundary=" parameter.
	 */
	private static final String boundary = "End-End--123---end";
	private static Log log = Log.getLogger("net.java.valnelio.jmdi.comm.MultiPartCoder");

	/** 
	 Checks that the content type is a multipart type (with the optional
	 header prefix) and returns the part boundary line, taken from the
	 "boundary=" parameter or the default boundary.
	 */
	protected String parseContentType(String contentType) throws IOException
	{
		if (contentType == null)
			throw new IOException("Missing Content Type");

		if (!contentType.toLowerCase().startsWith(headerPrefix + "multipart/"))
			throw new IOException("Invalid content type : " + contentType);

		String bndStr = "boundary=";
		// The boundary is everything after "boundary=" to the end of the string, so
		// "multipart/form-data;boundary=abc" yields "--abc".
		int bndStrt = contentType.indexOf(bndStr);
		if (bndStrt >= 0)
			return "--" + contentType.substring(bndStrt + bndStr.length());

		return "--" + boundary;
	}

	/**
	 * Reads header lines up to the first blank line and returns them keyed by lowercased name with
	 * trimmed values; a repeated name keeps its last value.
	 */
	protected Hashtable parsePartParms(Buffer buffer)
		throws IOException
	{
		String nextLine = multiReadLine(buffer);
		String curLine;
		int cPos;
		String parmName;
		String parmVal;
		Hashtable parms = new Hashtable();

		if (nextLine == null)
			throw new IOException(
				"Unexpected end of input reading multipart parms");

		// nextLine is read one line ahead so that indented continuation lines can be joined onto
		// curLine before it is split.
		while (!nextLine.trim().equals(""))
		{
			curLine = nextLine;
			nextLine = multiReadLine(buffer);

			if (nextLine == null)
				throw new IOException(
					"Unexpected end of input reading multipart parms");
			// Lines starting with whitespace continue the previous header
			while (
				!nextLine.trim().equals("")
					&& nextLine.substring(0, 1).trim().equals(""))
			{
				curLine += nextLine;
				nextLine = multiReadLine(buffer);
				if (nextLine == null)
					throw new IOException(
						"Unexpected end of input reading multipart parms");
			}
			nextLine = nextLine.trim();

			cPos = curLine.indexOf(":");
			// A line with no colon, or with the colon first (an empty name), is rejected.
			if (cPos < 1)
				throw new IOException("Invalid parameter in part");

			parmName = curLine.substring(0, cPos).toLowerCase().trim();
			parmVal = curLine.substring(cPos + 1).trim();

			parms.put(parmName, parmVal);
		}
		return parms;
	}

	/**
	 * Returns the text between "name=" and the next ';', without surrounding quotes and in its
	 * original case. For 'form-data; name="xml";' the quoted span is found and "xml" is returned.
	 * A name not followed by ';' is rejected, so encode writes one.
	 */
	protected static String parseContentDisp(String value) throws IOException
	{
		String v;
		String trimmed;
		int fnStrt;
		int fnEnd;

		if (value == null)
			return null;

		trimmed = value.trim();
		v = trimmed.toLowerCase();

		if (!v.startsWith("form-data"))
			throw new IOException("Invalid Content-Disposition type");

		fnStrt = v.indexOf("name=") + 5;
		if (fnStrt < 5)
			throw new IOException("Field name not found");
		fnEnd = v.indexOf(';', fnStrt);
		if (fnEnd < 0)
			throw new IOException("Field name not terminated");

		if (v.charAt(fnStrt) == '"' && v.charAt(fnEnd - 1) == '"')
		{
			fnStrt++;
			fnEnd--;
		}

		return trimmed.substring(fnStrt, fnEnd);
	}

	/**
	 * Returns the index of the first byte equal to c in [strt, cbBufMaxPosn), or -1 if there is
	 * none.
	 */
	protected int cbBufIndexOf(
		char c,
		byte[] cbBuf,
		int strt,
		int cbBufMaxPosn)
	{
		while (strt < cbBufMaxPosn && cbBuf[strt] != c)
			strt++;
		if (strt == cbBufMaxPosn)
			strt = -1;
		return strt;
	}

	/**
	 * Returns the next line without its '\n' or a trailing '\r' and moves the cursor past the
	 * newline. A final line with no newline runs to the end, and null means the cursor is already
	 * at the end.
	 */
	protected String multiReadLine(Buffer buf)
		throws IOException
	{
		if (buf.cbBufPosn >= buf.cbBufMaxPosn)
			return null;

		int nlPosn = cbBufIndexOf('\n', buf.cbBuf, buf.cbBufPosn, buf.cbBufMaxPosn);
		int nextPosn = nlPosn + 1;

		if (nlPosn < 0)
			nlPosn = nextPosn = buf.cbBufMaxPosn;
		if (nlPosn > buf.cbBufPosn && buf.cbBuf[nlPosn - 1] == (byte)'\r')
			nlPosn--;
		String line = new String(buf.cbBuf, buf.cbBufPosn, nlPosn - buf.cbBufPosn);
		buf.cbBufPosn = nextPosn;
		return line;
	}

	protected boolean readContents(
		String bnd,
		int partLen,
		Buffer buf, 
		CoderBuffer cb)
		throws IOException
	{
		int strt = buf.cbBufPosn;
		// The content is skipped by length, not scanned. It must be followed by an empty line (the
		// CRLF that encode writes) and then a boundary line.
		buf.cbBufPosn += partLen;

		String tmp = multiReadLine(buf);
		if (tmp == null || !tmp.equals(""))
			throw new IOException(
				"MultiPart Part Length invalid, empty line length="
					+ (tmp == null ? 0 : tmp.length())
					+ ", line='"
					+ tmp
					+ "'");

		tmp = multiReadLine(buf);
		if (tmp == null || !tmp.startsWith(bnd))
			throw new IOException(
				"MultiPart ending boundary invalid, boundary length="
					+ (tmp == null ? 0 : tmp.length())
					+ ", boundary='"
					+ tmp
					+ "'");

		// The result points into the same byte array, and no bytes are copied.
		cb.setBufferStart(strt);
		cb.setBufferLength(partLen);
		
		// The closing boundary marks the last part
		return (tmp.equals(bnd + "--"));
	}

	public void startEncode(CoderBuffer cb) throws Exception 
	{
		// Reserve room for the multipart header and trailer
		cb.adjustLength(200, 100);
	}
	
	/**
	 * The header is about 130 bytes plus the type and encoding lengths, and it must fit in the
	 * space before the buffer start.
	 */
	public void encode(CoderBuffer cb) throws Exception 
	{
	    StringBuffer hdr = new StringBuffer();
        String partType = cb.getProperties().getString("contentType");
        String partEncoding = cb.getProperties().getString("contentEncoding");
        byte[] cbBuf = cb.getByteBuffer();
        int cbStrt = cb.getBufferStart();
        int cbLen = cb.getBufferLength();
                
		hdr.append("--" + boundary + "\r\n");
		hdr.append("Content-Disposition: form-data; name=\"xml\";\r\n");
		hdr.append("Content-Type: " + partType + "\r\n");
		if (partEncoding != null)
		    hdr.append("Content-Encoding: " + partEncoding + "\r\n");
		hdr.append("Content-Length: " + cbLen + "\r\n");
		hdr.append("\r\n");	
		
		if (log.isLoggable(5))
		    log.log(5, "inner type=" + partEncoding + ", len=" + cbLen);
		
		String ending = ("\r\n--" + boundary + "--\r\n");			
		// The header ends right where the data begins, and the trailer starts right after the
		// data's last byte.
		cbStrt -= hdr.length();
		cbLen += hdr.length();

		System.arraycopy(hdr.toString().getBytes(), 0, cbBuf, cbStrt, hdr.length()); 
		System.arraycopy(ending.getBytes(), 0, cbBuf, cbStrt + cbLen, ending.length()); 

		cbLen += ending.length();
		
		cb.setBufferStart(cbStrt);
        cb.setBufferLength(cbLen);
        
		// The inner type and encoding now live in the part header, so the outer properties
		// describe only the multipart wrapper.
		cb.getProperties().put("contentType", headerPrefix + "multipart/form-data;boundary=" + boundary);
		cb.getProperties().remove("contentEncoding");
		
		if (log.isLoggable(5))
		    log.log(5, "outer type=" + cb.getProperties().getString("contentType") +
		        ", len=" + cbLen);
	}
	
	public void startDecode(CoderBuffer cb) throws Exception 
	{
	}

    public void decode(CoderBuffer cb) throws Exception 
    {
		String partType = cb.getProperties().getString("contentType");
		String reqBoundary = parseContentType(partType);
		String curLine, name;
		String pEncoding, pType;
		int partLen;
		boolean lastPart;
		String partLenStr;
		
		Buffer buf = new Buffer();
		buf.cbBuf = cb.getByteBuffer();
		buf.cbBufPosn = cb.getBufferStart();
		buf.cbBufMaxPosn = buf.cbBufPosn + cb.getBufferLength();

		// Skip everything up to the first boundary line
		while (true)
		{
			curLine = multiReadLine(buf);
			if (curLine == null)
				throw new IOException("Missing initial multipart boundary in : " + Hex.toHexString(cb.getByteBuffer(), cb.getBufferStart(), 12));
			// A startsWith match also accepts the closing boundary or a boundary line with
			// trailing text.
			if (curLine.startsWith(reqBoundary))
				break;
		}

		Hashtable parms = parsePartParms(buf);
		name = parseContentDisp((String) parms.get("content-disposition"));
		if (!"xml".equals(name))
			throw new IOException("Unknown Multipart field: " + name);

		pType = (String) parms.get("content-type");
		pEncoding = (String) parms.get("content-encoding");
		// The encoding property is set to an empty string when the part has none.
		if (pEncoding == null)
			pEncoding = "";

		partLen = 0;
		partLenStr = (String) parms.get("content-length");
		if (partLenStr != null)
			partLen = Integer.parseInt(partLenStr.trim());
		// A missing, zero or negative length is rejected; a non-numeric value fails in parseInt.
		if (partLen <= 0)
			throw new IOException("Content-length not set for MultiPart part");

		lastPart = readContents(reqBoundary, partLen, buf, cb);
        // Only a single part is supported
        if (!lastPart) 
			throw new IOException("Extra MultiPart fields"); 

		cb.getProperties().put("contentType", pType);
		cb.getProperties().put("contentEncoding", pEncoding);
	}
	
	public void finish(CoderBuffer cb) throws Exception 
	{
	}
	
	/** used for the internal buffer reference */
	class Buffer
	{
		/**
		 * cbBufPosn is the read cursor and cbBufMaxPosn is the exclusive end of the coded data.
		 */
		byte[] cbBuf;
		int cbBufPosn;
		int cbBufMaxPosn;
	}
}
