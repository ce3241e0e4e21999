package net.java.valnelio.common.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.jmdi.comm.xml.ArgTypeConverter;
import net.java.valnelio.jmdi.comm.xml.DefaultArgTypeConverter;
import net.java.valnelio.jmdi.comm.xml.DocHandler;
import net.java.valnelio.jmdi.comm.xml.XmlStringHandler;

/**
 * Converts values to and from their XML form:
 * <pre>
 * &lt;argArray&gt;
 *   &lt;arg name="n" type="int"&gt;5&lt;/arg&gt;                  a scalar
 *   &lt;arg name="a" type="intArray" len="3"&gt;1 2 3&lt;/arg&gt;  an array
 *   &lt;arg name="m" type="measurement"&gt;&lt;argArray&gt;...&lt;/argArray&gt;&lt;/arg&gt;
 *   &lt;arg name="v"&gt;&lt;vector&gt;&lt;arg type="long"&gt;1&lt;/arg&gt;&lt;/vector&gt;&lt;/arg&gt;
 *   &lt;arg name="p"&gt;&lt;argArray&gt;...&lt;/argArray&gt;&lt;/arg&gt;
 * &lt;/argArray&gt;
 * </pre>
 * The type names and texts come from the DefaultArgTypeConverter; an arg
 * without type is a String, or the plain ArgArray or Vector it holds.
 * A value that is not an ArgArray is written as a document holding one
 * unnamed arg, and read back as that value.
 */
public class ArgXmlConverter {

    private static final String ARG_ARRAY = "argArray";
    private static final String VECTOR = "vector";
    private static final String ARG = "arg";

    /**
     * Encode a value as an XML document; a value of no XML type throws
     * IllegalArgumentException.
     */
    public static byte[] encodeToXml(Object value) {
        ArgTypeConverter conv = new DefaultArgTypeConverter();
        XmlStringHandler xml = new XmlStringHandler();
        try {
            xml.startDocument();
            if (value instanceof ArgArray && conv.getTypeName(value) == null) {
                writeArgArray(xml, conv, (ArgArray)value);
            } else {
                xml.startElement(ARG_ARRAY, new Hashtable());
                // null gives a document with no arg
                if (value != null)
                    writeArg(xml, conv, null, value);
                xml.endElement(ARG_ARRAY);
            }
            xml.endDocument();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot encode to XML: " + e.getMessage(), e);
        }
        return xml.getEncodedBytes();
    }

    /**
     * Decode an XML document back into its value; invalid XML throws
     * IllegalArgumentException.
     */
    public static Object decodeFromXml(byte[] xml, int start, int len) {
        Reader rdr = new Reader();
        try {
            new XmlStringHandler().decode(rdr, xml, start, len);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid XML: " + e.getMessage(), e);
        }
        return rdr.hasSingle ? rdr.single : rdr.root;
    }

    /**
     * Read a configuration document, whose value is a Vector of ArgArrays.
     */
    public static Vector loadVector(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        try {
            while ((n = in.read(chunk)) > 0)
                out.write(chunk, 0, n);
        } finally {
            in.close();
        }
        byte[] xml = out.toByteArray();
        return (Vector)decodeFromXml(xml, 0, xml.length);
    }

    private static void writeArgArray(XmlStringHandler xml, ArgTypeConverter conv,
            ArgArray aa) throws Exception {
        xml.startElement(ARG_ARRAY, new Hashtable());
        Enumeration names = aa.keys();
        while (names.hasMoreElements()) {
            Object name = names.nextElement();
            writeArg(xml, conv, name.toString(), aa.get(name));
        }
        xml.endElement(ARG_ARRAY);
    }

    private static void writeVector(XmlStringHandler xml, ArgTypeConverter conv,
            Vector v) throws Exception {
        xml.startElement(VECTOR, new Hashtable());
        for (int i = 0; i < v.size(); i++)
            writeArg(xml, conv, null, v.elementAt(i));
        xml.endElement(VECTOR);
    }

    private static void writeArg(XmlStringHandler xml, ArgTypeConverter conv,
            String name, Object value) throws Exception {
        Hashtable attrs = new Hashtable();
        if (name != null)
            attrs.put("name", name);
        String type = conv.getTypeName(value);
        Object inner = value;
        if (type == null) {
            if (!(value instanceof ArgArray) && !(value instanceof Vector))
                throw new IllegalArgumentException("No XML type for "
                    + value.getClass().getName());
        } else {
            attrs.put("type", type);
            if (conv.isComplexType(value)) {
                inner = conv.getComplexValue(value);
            } else {
                int len = conv.getLength(value);
                if (len >= 0)
                    attrs.put("len", Integer.toString(len));
                xml.startElement(ARG, attrs);
                xml.text(conv.getScalarValue(value));
                xml.endElement(ARG);
                return;
            }
        }
        xml.startElement(ARG, attrs);
        if (inner instanceof Vector)
            writeVector(xml, conv, (Vector)inner);
        else
            writeArgArray(xml, conv, (ArgArray)inner);
        xml.endElement(ARG);
    }

    /** One arg being read */
    static class ArgFrame {
        String name;
        String type;
        String len;
        StringBuffer text = new StringBuffer();
        Object child;
    }

    /**
     * Builds the value from the document events; the stack holds the open
     * ArgArrays, Vectors and ArgFrames.
     */
    static class Reader implements DocHandler {
        ArgTypeConverter conv = new DefaultArgTypeConverter();
        Vector stack = new Vector();
        Object root;
        Object single;
        boolean hasSingle;
        int line;

        public void location(int line) {
            this.line = line;
        }

        public void startDocument() {
        }

        public void endDocument() {
        }

        public void startElement(String name, Hashtable args) throws Exception {
            if (ARG_ARRAY.equals(name)) {
                stack.addElement(new ArgArray());
            } else if (VECTOR.equals(name)) {
                stack.addElement(new Vector());
            } else if (ARG.equals(name)) {
                ArgFrame f = new ArgFrame();
                f.name = (String)args.get("name");
                f.type = (String)args.get("type");
                f.len = (String)args.get("len");
                stack.addElement(f);
            } else {
                throw new Exception("Unexpected element " + name + " at line " + line);
            }
        }

        public void endElement(String name) throws Exception {
            Object top = stack.remove(stack.size() - 1);
            Object parent = stack.isEmpty() ? null : stack.lastElement();
            if (!(top instanceof ArgFrame)) {
                if (parent instanceof ArgFrame)
                    ((ArgFrame)parent).child = top;
                else
                    root = top;
                return;
            }
            ArgFrame f = (ArgFrame)top;
            Object value;
            if (f.child != null)
                value = (f.type == null) ? f.child : conv.getObject(f.type, f.child);
            else if (f.type == null)
                value = f.text.toString();
            else
                value = conv.getObject(f.type, f.len, f.text.toString());

            if (parent instanceof Vector) {
                ((Vector)parent).addElement(value);
            } else if (f.name != null) {
                ((ArgArray)parent).put(f.name, value);
            } else if (stack.size() == 1) {
                // the one unnamed arg of the document is its value
                single = value;
                hasSingle = true;
            }
        }

        public void text(String text) {
            if (!stack.isEmpty() && stack.lastElement() instanceof ArgFrame)
                ((ArgFrame)stack.lastElement()).text.append(text);
        }
    }
}
