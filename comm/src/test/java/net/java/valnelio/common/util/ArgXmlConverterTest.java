/*
 * Checks ArgXmlConverter by encoding values to XML bytes and decoding them back, and by decoding
 * hand-written XML through the decode helper. Scalar, ArgArray and Vector roots are covered, and
 * so are typed, untyped, array, vector and nested args, an unknown element and a value type the
 * encoder refuses.
 */
package net.java.valnelio.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Vector;

import net.java.valnelio.common.type.ArgArray;

import org.junit.jupiter.api.Test;

class ArgXmlConverterTest {

    /**
     * The whole byte array of the string is decoded from offset 0, and getBytes uses the platform
     * charset, so the test texts stay ASCII.
     */
    static Object decode(String xml) throws Exception {
        byte[] b = xml.getBytes();
        return ArgXmlConverter.decodeFromXml(b, 0, b.length);
    }

    @Test
    void scalarArgArrayAndConfigurationVector() throws Exception {
        // a scalar root (RESTServlet's result), and RESTServlet's own "not found" answer
        byte[] xml = ArgXmlConverter.encodeToXml(new Long(42));
        assertEquals(new Long(42), ArgXmlConverter.decodeFromXml(xml, 0, xml.length));
        // An arg with neither name nor type decodes to the string "null", not to a Java null.
        assertEquals("null", decode("<?xml version=\"1.0\" ?><argArray><arg>null</arg></argArray>"));

        // an ArgArray root (GenericArgArrayStore)
        ArgArray aa = new ArgArray();
        aa.put("name", "probe");
        aa.put("count", new Integer(3));
        xml = ArgXmlConverter.encodeToXml(aa);
        String text = new String(xml);
        // The first and last positions of "<argArray>" are equal only when the element occurs
        // once, so the root ArgArray is not wrapped a second time; the whole XML text serves as
        // the failure message.
        assertEquals(text.indexOf("<argArray>"), text.lastIndexOf("<argArray>"), text);
        assertEquals(aa, ArgXmlConverter.decodeFromXml(xml, 0, xml.length));

        // a configuration file: a Vector of ArgArrays
        Vector conf = new Vector();
        conf.addElement(aa);
        conf.addElement(new ArgArray());
        xml = ArgXmlConverter.encodeToXml(conf);
        // The Vector is read back from a stream rather than a byte range, and the empty ArgArray
        // must come back as well.
        assertEquals(conf, ArgXmlConverter.loadVector(new ByteArrayInputStream(xml)));
    }

    @Test
    void readsTheHandWrittenForms() throws Exception {
        ArgArray aa = (ArgArray)decode("<?xml version=\"1.0\"?>\n<argArray>\n"
            + " <arg name=\"n\" type=\"int\">0x1F</arg>\n"
            + " <arg name=\"a\" type=\"intArray\" len=\"3\">1 2\n 3</arg>\n"
            + " <arg name=\"s\" type=\"\"> text </arg>\n"
            + " <arg name=\"t\">a &amp; b</arg>\n"
            + " <arg name=\"e\"></arg>\n"
            + " <arg name=\"l\" type=\"stringArray\">\n  <vector><arg>x</arg><arg type=\"\">y</arg></vector>\n </arg>\n"
            + " <arg name=\"v\"><vector><arg type=\"long\">1</arg></vector></arg>\n"
            + " <arg name=\"p\">\n  <argArray><arg name=\"q\" type=\"boolean\">true</arg></argArray>\n </arg>\n"
            + "</argArray>\n");
        // The text "0x1F" under type int is read as hex, 1*16+15 = 31.
        assertEquals(new Integer(31), aa.get("n"));
        // The values of an intArray are split on any whitespace, the newline included, which gives
        // 1, 2 and 3 for len 3.
        assertTrue(Arrays.equals(new int[] { 1, 2, 3 }, (int[])aa.get("a")));
        // An empty type attribute gives a String, and the text keeps its spaces.
        assertEquals(" text ", aa.get("s"));
        assertEquals("a & b", aa.get("t"));
        assertEquals("", aa.get("e"));
        // The elements of a stringArray come from a nested vector instead of text, and an arg with
        // type="" counts as a string element.
        assertTrue(Arrays.equals(new String[] { "x", "y" }, (String[])aa.get("l")));
        Vector v = new Vector();
        v.addElement(new Long(1));
        // An arg holding a vector, with no type of its own, stays a Vector, while each element
        // keeps its own type.
        assertEquals(v, aa.get("v"));
        assertEquals(Boolean.TRUE, aa.getArgArray("p").get("q"));

        // Decoding fails on an element that is not an arg.
        assertThrows(Exception.class, () -> decode("<argArray><item/></argArray>"));
        assertThrows(IllegalArgumentException.class, () -> ArgXmlConverter.encodeToXml(new Double(1)));
    }
}
