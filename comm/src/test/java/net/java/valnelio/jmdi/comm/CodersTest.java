/*
 * Runs the byte coders of a transport with DefaultXmlCoder and checks they get the message back.
 * The encode helper runs the object coder first, then startEncode of every byte coder, then their
 * encode. The decode helper undoes the byte coders in reverse order, each with startDecode before
 * decode, and then runs the object coder. Round trips pass through bytes and received, so decoding
 * sees only the coded range and its content type. The tests also cover multipart refusals,
 * WrapperCoder's braced codings and StreamCoder's choice between compressed and raw data.
 */
package net.java.valnelio.jmdi.comm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.Units;
import net.java.valnelio.jmdi.comm.xml.DefaultXmlCoder;

import org.junit.jupiter.api.Test;

class CodersTest {

    /** A StreamCoder compressing with java.util.zip, as its javadoc describes. */
    static class DeflateCoder extends StreamCoder {
        public OutputStream getOutputStream(CoderBuffer cb, ByteArrayOutputStream baos) {
            return new DeflaterOutputStream(baos);
        }
        public InputStream getInputStream(CoderBuffer cb, ByteArrayInputStream bais) {
            return new InflaterInputStream(bais);
        }
        /**
         * finish writes the deflater's remaining compressed data into baos without closing it;
         * without it the coded bytes would be cut short.
         */
        public void finishOutputStream(CoderBuffer cb, OutputStream os) throws Exception {
            ((DeflaterOutputStream)os).finish();
        }
    }

    /** The object coder, then startEncode of every byte coder, then their encode. */
    static void encode(CoderBuffer cb, ObjectCoder oc, ByteCoder[] bcs) throws Exception {
        oc.encode(cb);
        // Every startEncode runs before the first encode of any byte coder in the chain.
        for (int i = 0; i < bcs.length; i++)
            bcs[i].startEncode(cb);
        for (int i = 0; i < bcs.length; i++)
            bcs[i].encode(cb);
    }

    /** The byte coders in reverse, then the object coder. */
    static void decode(CoderBuffer cb, ObjectCoder oc, ByteCoder[] bcs) throws Exception {
        // The last coder applied is undone first, so with {WrapperCoder, MultiPartCoder} the
        // multipart framing is removed before the wrapper.
        for (int i = bcs.length - 1; i >= 0; i--) {
            bcs[i].startDecode(cb);
            bcs[i].decode(cb);
        }
        oc.decode(cb);
    }

    /** A buffer holding these bytes, as a transport receives them. */
    static CoderBuffer received(byte[] b, String contentType) {
        CoderBuffer cb = new CoderBuffer();
        cb.setByteBuffer(b);
        cb.setBufferLength(b.length);
        cb.getProperties().put("contentType", contentType);
        return cb;
    }

    static byte[] bytes(CoderBuffer cb) {
        // Only the range from the buffer start is copied, so bytes at any offset the coder left in
        // a larger array are dropped.
        byte[] b = new byte[cb.getBufferLength()];
        System.arraycopy(cb.getByteBuffer(), cb.getBufferStart(), b, 0, b.length);
        return b;
    }

    @Test
    void multiPartCodersRoundTrip() throws Exception {
        MultiPartCoder[] mps = { new MultiPartCoder(), new MultiPartCoderWapx() };
        // MultiPartCoderWapx's content type carries an "x-" prefix that MultiPartCoder's lacks.
        String[] prefixes = { "", "x-" };
        for (int i = 0; i < mps.length; i++) {
            ByteCoder[] bcs = { new WrapperCoder(), mps[i] };
            ArgArray msg = new ArgArray();
            msg.put("op", "GetMessages");
            msg.put("units", new Units("degC"));
            CoderBuffer cb = new CoderBuffer();
            cb.setMessage(msg);
            // WrapperCoder takes the codings it writes from this property, as the wrapper test
            // shows for gzip.
            cb.getProperties().put("byteCodings", "x-wrap");
            encode(cb, new DefaultXmlCoder(), bcs);
            String type = cb.getProperties().getString("contentType");
            assertTrue(type.startsWith(prefixes[i] + "multipart/form-data;boundary="), type);

            // A fresh buffer holding only the coded bytes and the content type is decoded, so
            // nothing left over from encoding can help.
            CoderBuffer in = received(bytes(cb), type);
            decode(in, new DefaultXmlCoder(), bcs);
            assertEquals(msg, in.getMessage());
            // Decoding sets the content type back to text/xml.
            assertEquals("text/xml", in.getProperties().getString("contentType"));
        }
    }

    @Test
    void multiPartRefusesBadInput() throws Exception {
        CoderBuffer cb = new CoderBuffer();
        cb.setMessage(new ArgArray());
        ByteCoder[] bcs = { new MultiPartCoder() };
        encode(cb, new DefaultXmlCoder(), bcs);
        String type = cb.getProperties().getString("contentType");
        byte[] good = bytes(cb);
        // The first Content-Length is rewritten to 5, so the declared length of the part no longer
        // matches its data.
        byte[] badLen = new String(good).replaceFirst("Content-Length: \\d+", "Content-Length: 5").getBytes();

        // The multipart coders refuse, with IOException, a plain text/xml type, the other coder's
        // type, a body without parts and the wrong length.
        assertThrows(IOException.class, () -> new MultiPartCoder().decode(received(good, "text/xml")));
        assertThrows(IOException.class, () -> new MultiPartCoderWapx().decode(received(good, type)));
        assertThrows(IOException.class, () -> new MultiPartCoder().decode(received("no parts".getBytes(), type)));
        assertThrows(IOException.class, () -> new MultiPartCoder().decode(received(badLen, type)));
    }

    @Test
    void wrapperCoderAddsAndStripsCodings() throws Exception {
        CoderBuffer cb = received("<x/>".getBytes(), "text/xml");
        cb.getProperties().put("byteCodings", "gzip");
        WrapperCoder wc = new WrapperCoder();
        wc.startEncode(cb);
        wc.encode(cb);
        // Encoding puts the codings in braces ahead of the data and sets contentEncoding to
        // x-wrap; decode removes the prefix again.
        assertEquals("{gzip}<x/>", new String(bytes(cb)));
        assertEquals("x-wrap", cb.getProperties().getString("contentEncoding"));
        wc.decode(cb);
        assertEquals("<x/>", new String(bytes(cb)));

        // Bytes without the braced prefix cannot be decoded.
        assertThrows(Exception.class, () -> wc.decode(received("<x/>".getBytes(), "text/xml")));
    }

    @Test
    void streamCoderShrinksOrKeeps() throws Exception {
        byte[] text = new byte[2000];
        Arrays.fill(text, (byte)'a');
        CoderBuffer cb = received(text.clone(), null);
        DeflateCoder dc = new DeflateCoder();
        dc.startEncode(cb);
        dc.encode(cb);
        // 2000 equal bytes deflate to fewer than 100 bytes.
        assertTrue(cb.getBufferLength() < 100);
        dc.decode(cb);
        assertArrayEquals(text, bytes(cb));

        byte[] noise = new byte[64];
        new Random(1).nextBytes(noise);
        cb = received(noise.clone(), null);
        dc.startEncode(cb);
        dc.encode(cb);
        // Random bytes do not shrink, so the 64 raw bytes are kept behind a 4-byte header holding
        // -1: 64 + 4 = 68.
        assertEquals(-1, StreamCoder.getIntFromBytes(cb.getByteBuffer(), cb.getBufferStart()));
        assertEquals(68, cb.getBufferLength());
        dc.decode(cb);
        assertArrayEquals(noise, bytes(cb));

        // with a checksum, whether the coded or the raw data is kept
        StreamCoder.addChecksum = true;
        try {
            // Both the text that shrinks and the noise kept raw must round-trip when a checksum is
            // added.
            for (byte[] data : new byte[][] { text, noise }) {
                cb = received(data.clone(), null);
                dc.startEncode(cb);
                dc.encode(cb);
                dc.decode(cb);
                assertArrayEquals(data, bytes(cb));
            }
        } finally {
            StreamCoder.addChecksum = false;
        }
    }
}
