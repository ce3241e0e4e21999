/*
 * Round-trip tests for the XML message form. sampleMessage builds one ArgArray holding strings,
 * numbers, arrays, ids, a time, units, a location, a Record of Measurements, a nested ArgArray and
 * a Vector. The first test encodes it with DefaultXmlCoder through a CoderBuffer, decodes the
 * bytes and compares. The second test checks that DefaultArgTypeConverterJ2me and
 * DefaultArgTypeConverter read each other's values, both ways, for locations, floats and float
 * arrays.
 */
package net.java.valnelio.jmdi.comm.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Vector;

import net.java.valnelio.common.meas.Measurement;
import net.java.valnelio.common.meas.collection.Record;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.Float64;
import net.java.valnelio.common.type.Float64J2me;
import net.java.valnelio.common.type.Location;
import net.java.valnelio.common.type.LocationJ2me;
import net.java.valnelio.common.type.TimeRepresentation;
import net.java.valnelio.common.type.Units;
import net.java.valnelio.common.type.ValnelioId;
import net.java.valnelio.jmdi.comm.CoderBuffer;

import org.junit.jupiter.api.Test;

class XmlCodingTest {

    /** A message holding every kind of value the XML form carries. */
    static ArgArray sampleMessage() {
        // Coordinates are set as text and datum and fix as ints, so the round trip has to carry
        // both kinds of field.
        Location loc = Location.getInstance();
        loc.setLatitude("45.5");
        loc.setLongitude("-122.25");
        loc.setAltitude("30");
        loc.setDatum(1);
        loc.setFix(3);
        Measurement m = new Measurement();
        m.put("id", new ValnelioId("valnelio://reg@probe1/m/temp?ch=0"));
        m.put("value", Float64.getInstance("21.5"));
        m.put("units", new Units("degC"));
        Record rec = new Record();
        rec.put("temp", m);
        ArgArray nested = new ArgArray();
        // The value holds <, & and ", so the coder must escape them in the text and restore them
        // when decoding.
        nested.put("q", "x<&\"y");
        // A raw Vector mixing a Long and a String checks that element types survive, not only map
        // entries.
        Vector v = new Vector();
        v.addElement(new Long(7));
        v.addElement("seven");

        ArgArray msg = new ArgArray();
        msg.put("s", "text");
        // An empty string must come back as an entry, or the size check after decoding would fail.
        msg.put("empty", "");
        msg.put("i", new Integer(-5));
        // 1L << 40 is 1099511627776, beyond the int range, so it must decode as a Long, not an
        // Integer.
        msg.put("l", new Long(1L << 40));
        msg.put("b", Boolean.TRUE);
        msg.put("f", Float64.getInstance("3.25"));
        msg.put("ia", new int[] { 1, -2, 3 });
        // Includes 0 and 0xff (-1 as a signed byte), covering both ends of the byte range.
        msg.put("ba", new byte[] { 0, (byte)0xff, 0x10 });
        // "b c" contains a space, so array elements cannot simply be split on whitespace.
        msg.put("sa", new String[] { "a", "b c" });
        msg.put("id", new ValnelioId("valnelio://host/i/MeasStoreBlock"));
        msg.put("t", new TimeRepresentation(1234567890123L));
        msg.put("u", new Units("m/s"));
        msg.put("loc", loc);
        msg.put("rec", rec);
        msg.put("nested", nested);
        msg.put("v", v);
        return msg;
    }

    @Test
    void defaultXmlCoderCodesAndDecodesMessage() throws Exception {
        ArgArray msg = sampleMessage();
        CoderBuffer cb = new CoderBuffer();
        cb.setMessage(msg);
        new DefaultXmlCoder().encode(cb);
        assertEquals("text/xml", cb.getProperties().getString("contentType"));
        // The encoded text sits in a window of the byte array, from getBufferStart for
        // getBufferLength bytes, not in the whole array.
        String xml = new String(cb.getByteBuffer(), cb.getBufferStart(), cb.getBufferLength());
        assertTrue(xml.contains(" type=\"intArray\""), xml);

        CoderBuffer in = new CoderBuffer();
        in.setByteBuffer(xml.getBytes());
        // The character count equals the byte count here only because every value in the sample is
        // ASCII.
        in.setBufferLength(xml.length());
        new DefaultXmlCoder().decode(in);
        ArgArray back = in.getMessage();

        assertEquals(msg.size(), back.size());
        // Array equals compares references, so the three arrays are compared element by element
        // and then removed from both maps before the map comparison.
        assertTrue(Arrays.equals((int[])msg.get("ia"), (int[])back.get("ia")));
        assertTrue(Arrays.equals((byte[])msg.get("ba"), (byte[])back.get("ba")));
        assertTrue(Arrays.equals((String[])msg.get("sa"), (String[])back.get("sa")));
        msg.remove("ia");
        msg.remove("ba");
        msg.remove("sa");
        back.remove("ia");
        back.remove("ba");
        back.remove("sa");
        assertEquals(msg, back);
        // Equal contents are not enough: the decoded containers must keep their classes Record,
        // Measurement and ArgArray.
        assertEquals(Record.class, back.get("rec").getClass());
        assertEquals(Measurement.class, ((Record)back.get("rec")).get("temp").getClass());
        assertEquals(ArgArray.class, back.get("nested").getClass());
    }

    @Test
    void j2meConverterAgreesWithDefaultConverter() throws Exception {
        ArgTypeConverter j2me = new DefaultArgTypeConverterJ2me();
        ArgTypeConverter def = new DefaultArgTypeConverter();

        LocationJ2me loc = new LocationJ2me();
        loc.setLatitude("12.5");
        loc.setLongitude("-3");
        loc.setAltitude("100");
        loc.setDatum(2);
        loc.setFix(1);
        assertEquals("location", j2me.getTypeName(loc));
        assertTrue(j2me.isComplexType(loc));
        // The J2ME side's complex value goes into the default side's getObject under the type name
        // the default converter gives a Location, so both must share one layout.
        Object locBack = def.getObject(def.getTypeName(Location.getInstance()), j2me.getComplexValue(loc));
        assertEquals(loc, locBack);
        // and the reverse
        assertEquals(locBack, j2me.getObject("location", def.getComplexValue(locBack)));

        Float64J2me f = new Float64J2me("3.25");
        assertEquals("float", j2me.getTypeName(f));
        // For a scalar the length argument is null and the value is its text.
        Object fBack = def.getObject("float", null, j2me.getScalarValue(f));
        assertEquals(f, fBack);
        assertEquals(fBack, j2me.getObject(def.getTypeName(fBack), null, def.getScalarValue(fBack)));

        Float64J2me[] fa = { new Float64J2me("1.5"), new Float64J2me("-2") };
        assertEquals("floatArray", j2me.getTypeName(fa));
        // For arrays the length is the element count as text, "2" for fa here.
        Float64[] faBack = (Float64[])def.getObject("floatArray",
            Integer.toString(j2me.getLength(fa)), j2me.getScalarValue(fa));
        // This holds only if Float64J2me and Float64 elements compare equal to each other.
        assertTrue(Arrays.equals(fa, faBack));
        assertTrue(Arrays.equals(faBack, (Float64[])j2me.getObject(def.getTypeName(faBack),
            Integer.toString(def.getLength(faBack)), def.getScalarValue(faBack))));
    }
}
