package net.java.valnelio.jmdi.comm.xml;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.ArgXmlConverter;
import net.java.valnelio.jmdi.comm.CoderBuffer;
import net.java.valnelio.jmdi.comm.ObjectCoder;

/**
 * Codes the message of a CoderBuffer to XML bytes and back, in the form
 * that ArgXmlConverter gives.
 */
public class ArgXmlCoder implements ObjectCoder {

    /**
     * Put the XML form of the message in the buffer.
     */
    public void encode(CoderBuffer cb) throws Exception {
        byte[] xml = ArgXmlConverter.encodeToXml(cb.getMessage());
        cb.setByteBuffer(xml);
        cb.setBufferStart(0);
        cb.setBufferLength(xml.length);
    }

    /**
     * Read the message back from the XML bytes in the buffer.
     */
    public void decode(CoderBuffer cb) throws Exception {
        cb.setMessage((ArgArray)ArgXmlConverter.decodeFromXml(cb.getByteBuffer(),
            cb.getBufferStart(), cb.getBufferLength()));
    }
}
