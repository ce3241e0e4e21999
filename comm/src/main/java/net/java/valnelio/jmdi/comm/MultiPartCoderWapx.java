package net.java.valnelio.jmdi.comm;

/**  
 	Multipart coder using the "x-" prefixed content type.
 */
public class MultiPartCoderWapx extends MultiPartCoder {
	MultiPartCoderWapx() {
	     this.headerPrefix = "x-";
	}
}
