package net.java.valnelio.jmdi.comm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.java.valnelio.common.util.CRC32;

/**
 * The StreamCoder codes the buffer contents by passing them through the
 * streams supplied by the subclass.
 */
public abstract class StreamCoder implements ByteCoder {
    
    static boolean addChecksum = false;			// to add a check sum or not?

    public void initialize(CoderBuffer cb) throws Exception {
    }

    // Reserve four bytes in front of the buffer for the length,
    // plus four more for the CRC32 if it is used
    public void startEncode(CoderBuffer cb) {
    	cb.adjustLength(addChecksum ? 8 : 4, 0);
    }
    
    public void startDecode(CoderBuffer cb) {
    }
    
    protected static void putIntBytes(int val, byte[] b, int pos) {
    	b[pos + 0] = (byte) ((val >> 24)  & 0xFF);
    	b[pos + 1] = (byte) ((val >> 16) 	& 0xFF);
    	b[pos + 2] = (byte) ((val >> 8) 	& 0xFF);
    	b[pos + 3] = (byte) ((val) & 0xFF);
    }
    
    protected static int getIntFromBytes(byte [] buf, int pos) {
    	int b3, b2, b1, b0, res;
    	
    	b3 = buf[pos++] & 0xFF;
    	b2 = buf[pos++] & 0xFF;
    	b1 = buf[pos++] & 0xFF;
    	b0 = buf[pos++] & 0xFF;
    	
    	res = (b3<<24 | b2<<16 | b1<<8| b0);
    	return res;
    }

    public void encode(CoderBuffer cb) throws Exception {
    	initialize(cb);
    	
    	ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
    	OutputStream os = getOutputStream(cb, out);
    	
    	os.write(cb.getByteBuffer(), cb.getBufferStart(), cb.getBufferLength()); 
    	finishOutputStream(cb, os);
    	os.close(); 
    	
    	os = null;
    	byte[] result = out.toByteArray();
    	out.close();
    	out = null; 
    	
    	// Only use the coded result if it is smaller than the original
    	if (result.length < cb.getBufferLength()) {	
    		if (addChecksum) {
    			CRC32 crc = new CRC32();
    			crc.update(result);
    			int chkSum = (int) crc.getValue();
    			
    			// The original length and the checksum go in the eight bytes before the buffer start
   	    		putIntBytes(cb.getBufferLength(), 
 				cb.getByteBuffer(), cb.getBufferStart() - 8);
    			putIntBytes(chkSum, 
 				cb.getByteBuffer(), cb.getBufferStart() - 4);

    			System.arraycopy(result, 0, cb.getByteBuffer(), 
    				cb.getBufferStart(), result.length);
    			cb.setBufferStart(cb.getBufferStart() - 8);
    			cb.setBufferLength(8 + result.length);
    		} else {
    			// We use the four bytes before the buffer start to put the buffer length 
   	    		putIntBytes(cb.getBufferLength(), 
 				cb.getByteBuffer(), cb.getBufferStart() - 4);
    			System.arraycopy(result, 0, cb.getByteBuffer(), 
    				cb.getBufferStart(), result.length);
    			cb.setBufferStart(cb.getBufferStart() - 4);
    			cb.setBufferLength(4 + result.length);
    		}
    	} else {
    		// Keep the original data, marked with a length of -1
	  		putIntBytes(-1, cb.getByteBuffer(), cb.getBufferStart() - 4);
	 		cb.setBufferStart(cb.getBufferStart() - 4);
     	    cb.setBufferLength(cb.getBufferLength() + 4);
    	}
   }

    public void decode(CoderBuffer cb) throws Exception {
    	int len;
    	int chkSum = 0;
    	initialize(cb);
   	    
    	// first four bytes are the length from the start of the buffer 
    	len = getIntFromBytes(cb.getByteBuffer(), cb.getBufferStart());
    	cb.setBufferStart(cb.getBufferStart() + 4);
    	cb.setBufferLength(cb.getBufferLength() -4);
    	
    	// The raw data path (length -1) carries no checksum
    	if (addChecksum && len > 0) {
    		chkSum = getIntFromBytes(cb.getByteBuffer(), cb.getBufferStart());
    		cb.setBufferStart(cb.getBufferStart() + 4);
   			cb.setBufferLength(cb.getBufferLength() -4);
    		
    		CRC32 crc = new CRC32();  
    		crc.update(cb.getByteBuffer(), cb.getBufferStart(), cb.getBufferLength());
    		if (chkSum != (int) crc.getValue()) {
    			throw new IOException("CRC of zip stream bad");
    		}
    	}
    	
    	if (len > 0) {
		    ByteArrayInputStream in = new ByteArrayInputStream(cb.getByteBuffer(), 
		        cb.getBufferStart(), cb.getBufferLength());
		    
		    InputStream is = getInputStream(cb, in);
		    ByteArrayOutputStream collected = new ByteArrayOutputStream(1024);
		    byte[] chunk = new byte [1024];
		    
		    // Read until all bytes are in or the stream ends
		    int readBytes = 0;
		    while (readBytes < len) {
		    	int readLen = is.read(chunk, 0, Math.min(chunk.length, len - readBytes));

		    	if (readLen <= 0)
		    		break;
		    		
		    	collected.write(chunk, 0, readLen);
		    	readBytes += readLen;
		    }
		    byte[] result = collected.toByteArray();
		    collected.close();
		        
		    // do whatever it is we need to do to be done using this stream
		    // (by default, nothing).
		    finishInputStream(cb, is);
		            
		    is.close();	
		    in.close();
		    is = null;
		    in = null;
			if (readBytes != len)
				throw new IOException("Incorrect # of bytes (" + readBytes + 
				    ", expected " + len + ") read in " + getClass().getName());
		    		                  	    	
		    cb.setByteBuffer(result);
		    cb.setBufferStart(0);
		    cb.setBufferLength(readBytes);
    	}
    }

    public void finish(CoderBuffer cb) {
    }
    
    /**
     * The getOutputStream method returns a stream based on the ByteArrayOutputStream,
     * this enables the ByteCoder implementors to pass the content out to different kinds
     * of streams such as could be used in the java.util.zip.* hierarchy.
     */
    public abstract OutputStream getOutputStream(CoderBuffer cb, 
        ByteArrayOutputStream baos) throws Exception;
    /**
     * The getInputStream method returns a stream based on the ByteArrayInputStream passed,
     * it must match the stream returned by getOutputStream for the coding type. 
     */ 
    public abstract InputStream getInputStream(CoderBuffer cb, 
        ByteArrayInputStream bais) throws Exception;
		
    /**
     * The finishOutputStream method is called by the StreamCoder after the last 
     * write(byte[],int,int), before the stream is closed.
     */
    public void finishOutputStream(CoderBuffer cb, OutputStream os) throws Exception {
    }
    /**
     * The finishInputStream method is called by the StreamCoder after the last 
     * read(byte[],int,int), before the stream is closed.
     */		
     public void finishInputStream(CoderBuffer cb, InputStream is) throws Exception {
     }
}
