package net.java.valnelio.jmdi.comm.xml;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.java.valnelio.common.meas.Measurement;
import net.java.valnelio.common.meas.collection.Record;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.Float64;
import net.java.valnelio.common.type.ValnelioId;
import net.java.valnelio.common.type.Location;
import net.java.valnelio.common.type.TimeRepresentation;
import net.java.valnelio.common.type.Units;
import net.java.valnelio.common.util.Hex;
import net.java.valnelio.common.util.Log;
import net.java.valnelio.common.util.StringToker;

/**
 * Interface to get various attributes of an ArgArray type.  
 * This version exchanges arg arrays to xml arrays.
 */
public class DefaultArgTypeConverter implements ArgTypeConverter {
	private static Log log = Log.getLogger(
			"net.java.valnelio.comm.xml.DefaultArgObjectHandler");

	/**
	 * Array of typenames/class pairs
	 */
	private static TypePair[] typePairs;
	
	/**
	 * Hashtable of class to "typenames"
	 */
	private static Hashtable class2Type;

	/**
	 * Generate the hashtable and the array. 
	 * Called only when the shared tables have not been built yet.
	 */
	private void genClasses() {
		// Keys are exact Class objects, so getTypeName finds only these classes and not their
		// subclasses. String maps to the empty type name, which getObject matches to return the
		// text unchanged.
		class2Type = new Hashtable();
		class2Type.put(new Integer(0).getClass(), "int");
		class2Type.put(new Long(0L).getClass(), "long");
		// Short and Byte share the "int" name, so they decode as Integer, not as their own types.
		class2Type.put(new Short((short)0).getClass(), "int");
		class2Type.put(new Byte((byte)0).getClass(), "int");
		class2Type.put(new Boolean(false).getClass(), "boolean");
		class2Type.put("aString".getClass(), "");
		class2Type.put(new ValnelioId().getClass(), "id");
		class2Type.put(new Units().getClass(), "units");
		class2Type.put(new TimeRepresentation().getClass(), "timeRepresentation");
		class2Type.put(new Record().getClass(), "record");
		class2Type.put(new Measurement().getClass(), "measurement");
		class2Type.put(new int[0].getClass(), "intArray");
		class2Type.put(new long[0].getClass(), "longArray");
		class2Type.put(new boolean[0].getClass(), "booleanArray");
		class2Type.put(new byte[0].getClass(), "byteArray");
		class2Type.put(new Float64[0].getClass(), "floatArray");
		class2Type.put(new String[0].getClass(), "stringArray");
        
		// If either lookup fails, the error is logged and that type is left out of both tables,
		// while the other entries still work.
		try {
			class2Type.put(Class.forName("net.java.valnelio.common.type.Location"), 
					"location");
			class2Type.put(Class.forName("net.java.valnelio.common.type.Float64"), 
					"float");
		} catch (ClassNotFoundException e) {
			log.log(1, "Error getting class Location or Float64", e);
		}

		// The array is sized after the last put, so it holds one pair per distinct class, in
		// Hashtable enumeration order rather than insertion order.
		typePairs = new TypePair[class2Type.size()];
		int i=0;
		Enumeration e = class2Type.keys();
		while (e.hasMoreElements()) {
			Class cls = (Class)e.nextElement();
			typePairs[i++] = new TypePair((String)class2Type.get(cls), cls);
		}
	}

	/**
	 * The tables are static, so they are built by the first constructor call and shared by every
	 * later instance.
	 */
	public DefaultArgTypeConverter(){
		synchronized (DefaultArgTypeConverter.class) {
			if (class2Type == null ) genClasses();
		}
	}

	/**
	 * Return the string typename (like "int", or "float", or "record, etc.").
	 * @param o the type name is of interest
	 */
	public String getTypeName(Object o) throws IllegalArgumentException{
		// Returns null for any class not in the table. A null argument throws
		// NullPointerException.
		return (String)class2Type.get(o.getClass());
	}

	/**
	 * Return the length of this object if it is an array.  Return -1 if not an array.
	 * @param o the type name is of interest
	 */
	public int getLength(Object o) throws IllegalArgumentException{
		int res = -1;
		// Primitive arrays are not Object[], so each needs its own test before the Object[] case.
		// Other primitive arrays, such as short[], fall through and give -1.
		if (o.getClass().isArray()) {
			if (o instanceof boolean[]) {
				boolean[] booleans = (boolean[])o;
				res = booleans.length;
			} else if (o instanceof int[]) {
				int[] ints = (int[])o;
				res = ints.length;
			} else if (o instanceof long[]) {
				long[] longs = (long[])o;
				res = longs.length;
			} else if (o instanceof byte[]) {
				byte[] byteArray = (byte[])o;
				res = byteArray.length;
				// must be below above scalar types, must be some kind of object array
			} else if (o instanceof Object[]) {
				Object[] objects = (Object[]) o;
				res = objects.length;
			}
		}
		return res;
	}


	/**
	 * Return value of scalar object in string form ready to place in XML attr
	 * @param o the type name is of interest
	 */
	public String getScalarValue(Object o) throws IllegalArgumentException{
		String res = null;
		if (o.getClass().isArray()) {
			// Elements are joined with single spaces, so int[]{1,-2,3} gives "1 -2 3" and an empty
			// array gives "". Bytes are appended as hex with no separator.
			StringBuffer buf = new StringBuffer();
			if (o instanceof boolean[]) {
				boolean[] booleans = (boolean[])o;
				for (int i=0; i< booleans.length; i++) {
					if (i>0)buf.append(" ");
					buf.append(booleans[i]);
				}
			} else if (o instanceof int[]) {
				int[] ints = (int[])o;
				for (int i=0; i<ints.length; i++){
					if (i>0)buf.append(" ");
					buf.append(ints[i]);
				}
			} else if (o instanceof long[]) {
				long[] longs = (long[])o;
				for (int i=0; i<longs.length; i++) {
					if (i>0)buf.append(" ");
					buf.append(longs[i]);
				}
			} else if (o instanceof byte[]) {
				byte[] bytes = (byte[])o;
				for (int i=0; i<bytes.length; i++) {
					buf.append(Hex.toHexString(bytes[i]));
				}
			// must be below above scalar types, must be some kind of object array
			} else if (o instanceof Object[]) {
				Object[] objects = (Object[])o;
				for (int i=0; i<objects.length; i++) {
					if (i>0)buf.append(" ");
					// A null element throws NullPointerException here.
					buf.append(objects[i].toString());
				}
			} else throw new IllegalArgumentException("Unexpected scalar object: "+o.getClass().getName());
			res = buf.toString();
		} else if (o instanceof ValnelioId) {
			res = ((ValnelioId)o).toString();
		} else {
			// this assumes that the toString methods return a proper value.
			res = o.toString();
		}
		return res;
	}

	/**
	 * Return value of complex type in an object that can be passed to another
	 * converter to get the true value.  Location instances are placed in an
	 * ArgArray and string arrays in a Vector to ease the encoding to XML.
	 * This may return null if the object is not a supported complex type
	 * @param o object that converted
	 * @return converted object
	 */
	public Object getComplexValue(Object o) throws IllegalArgumentException {
		Object ret = null;
		// The Location keys must match the ones the two-argument getObject reads back.
		if (o instanceof ArgArray) {
			ret = o;
		} else if (o instanceof Location) {
			Location loc = (Location)o;
			ArgArray aa = new ArgArray();
			aa.put("lat", loc.getLatitudeString());
			aa.put("log", loc.getLongitudeString());
			aa.put("alt", loc.getAltitudeString());
			aa.put("datum", new Integer(loc.getDatum()).toString());
			aa.put("fix", new Integer(loc.getFix()).toString());
			ret = aa;
		} else if (o instanceof String[]) {
			String[] strings = (String[])o;
			Vector vector = new Vector();
			for (int i = 0; i < strings.length; i++) {
				vector.addElement(strings[i]);
			}
			ret = vector;
		}
		return ret;
	}

	/**
	 * Called by "handlers" to create an instance of an object
	 *	from a string value.
	 * @param typeName the type name is of interest
	 * @param len length of an array if it is needed (null if not applicable)
	 * @param value the string value
	 */
	public Object getObject(String typeName, String len, String value) throws Exception {
		Object val = null;
		int ilen = 0;
		if (len != null) {
			// A non-numeric len throws NumberFormatException. With len null, ilen stays 0 and
			// array types decode as empty arrays.
			ilen = Integer.parseInt(len);
			// every element takes at least one character of the value
			if (ilen < 0 || (ilen > 0 && (value == null || ilen > value.length()))) {
				throw new IllegalArgumentException("Invalid array length: "+len);
			}
		}

		if ("".equals(typeName)) {
			val = value;
		} else if ("int".equals(typeName)) {
			// The cast keeps only the low 32 bits, so "0x100000000" decodes as 0.
			val = new Integer((int)decodeLong(value));
		} else if ("boolean".equals(typeName)) {
			// Only the exact text "true" gives true. "TRUE" and null give false, unlike
			// booleanArray, which lowercases each token.
			val = new Boolean("true".equals(value));
		} else if ("long".equals(typeName)) {
			val =  new Long(decodeLong(value));
		} else if ("units".equals(typeName)) {
			val = new Units(value);
		} else if ("id".equals(typeName)) {
			val = new ValnelioId(value);
		} else if ("timeRepresentation".equals(typeName)) {
			val = new TimeRepresentation(value);
		} else if ("float".equals(typeName)) {
			val = Float64.getInstance(value);
		} else if ("intArray".equals(typeName)) {
			int[] ival = new int[ilen];
		        StringToker stok = new StringToker(value," \r\n\t");
			// Tokens past ilen are ignored.
			for (int i=0 ; i < ilen;i++) {
				ival[i] = (int)decodeLong(stok.nextToken());
			}
			val = ival;
		} else if ("longArray".equals(typeName)) {
			long[] ival = new long[ilen];
		        StringToker stok = new StringToker(value," \r\n\t");
			for (int i=0 ; i < ilen;i++) {
				ival[i] = decodeLong(stok.nextToken());
			}
			val = ival;
		} else if ("byteArray".equals(typeName)) {
			val = Hex.fromHex(value, ilen);
		} else if ("booleanArray".equals(typeName)) {
			boolean[] ival = new boolean[ilen];
		        StringToker stok = new StringToker(value," \r\n\t");
			for (int i=0 ; i < ilen;i++) {
				String v = stok.nextToken();
				ival[i] = v.toLowerCase().equals("true");
			}
			val = ival;
		} else if ("floatArray".equals(typeName)) {
			Float64[] ival = new Float64[ilen];
		        StringToker stok = new StringToker(value," \r\n\t");
			for (int i=0 ; i < ilen;i++) {
				ival[i] = Float64.getInstance(stok.nextToken());
			}
			val = ival;
		} else {
			// Complex names such as "record", "location" and "stringArray" end here. They are
			// decoded by the two-argument getObject.
			throw new IllegalArgumentException("Unexpected scalar type: "+typeName);
		}
		return val;
	}

	/**
	 * decodeLong - converts a String to a long, with special
	 *              consideration for hex (prefixed with '0x', '0X' or '#')
	 *              and octal (prefixed with '0') forms
	 *              (like Long.decode(), but w/o overhead)
	 * A leading "-" marks a negative number; a "-" after a radix
	 * prefix is rejected.
	 * @param  nm           the input string
	 * @return long         the returned long
	 * @throws NumberFormatException
	 **/
	private static long decodeLong(String nm)
			throws NumberFormatException {
		int radix=10;
		int index = 0;
		boolean negative = false;
		// A leading "-" is skipped only to find the radix prefix. The decimal path still passes it
		// to Long.parseLong.
		if (nm.startsWith("-")) {
			negative = true;
			index++;
		}
		if (nm.startsWith("0x", index)
				|| nm.startsWith("0X", index)) {
			index+=2;
			radix = 16;
		} else if (nm.startsWith("#", index)) {
			++index;
			radix = 16;
		} else if (nm.startsWith("0", index) && nm.length() > index+1) {
			++index;
			radix=8;
		}
		// Without this check, "0x-5" would parse as -5 and "-0x-5" would be negated twice to 5.
		if (nm.startsWith("-", index)) {
			throw new NumberFormatException("Negative sign in wrong position");
		}
		long result;
		if (radix==10) {
			result = Long.parseLong(nm);
		} else {
			// The sign is applied after parsing, so "-0x1F" gives -31. "-0x8000000000000000"
			// throws, because the unsigned part exceeds Long.MAX_VALUE.
			result = Long.parseLong(nm.substring(index), radix);
			if (negative){
				result = -result;
			}
		}
		return result;
	}

	/**
	 * Called by "handlers" to create an instance of an object
	 *	from a value of any kind.  Responsible for creating things
	 *	like Records and Measurements if they need to be stored in an arg, or
	 *	the other complex types
	 * @param typeName the type name is of interest
	 * @param value the value
	 */
	public Object getObject(String typeName, Object value) throws Exception {
		Object val = null;
		if ("record".equals(typeName)) {
			// The value must be an ArgArray for record, measurement and location, and a Vector of
			// Strings for stringArray. Otherwise a ClassCastException is thrown.
			val =  new Record((ArgArray)value);
		} else if ("measurement".equals(typeName)) {
			val =  new Measurement((ArgArray)value);
                } else if ("location".equals(typeName)) {
                        ArgArray aa = (ArgArray)value;
                        Location loc;
			loc = Location.getInstance();
                        loc.setLatitude((String)aa.get("lat"));
                        loc.setLongitude((String)aa.get("log"));
                        loc.setAltitude((String)aa.get("alt"));
                        // A missing "datum" or "fix" key throws NumberFormatException.
                        loc.setDatum(Integer.parseInt((String)aa.get("datum")));
                        loc.setFix(Integer.parseInt((String)aa.get("fix")));
                        val = loc;
		} else if ("stringArray".equals(typeName)) {
			Vector vsa = (Vector)value;
			String[] sval = new String[vsa.size()];
			for (int i=0; i<vsa.size(); i++) {
				sval[i] = (String)vsa.elementAt(i);
			}
			val = sval;
		} else
			throw new IllegalArgumentException("Unexpected complex type: "+typeName);
		return val;
	}

	/**
	 * Return true if the Object is a complex data type: a Location,
	 * an ArgArray, or a String array.
	 * @param o the object to check
	 * @return true is a complex type
	 */
	public boolean isComplexType(Object o) {
		// These are exactly the types for which getComplexValue returns non-null.
		return ((o instanceof Location)
						|| (o instanceof ArgArray) || (o instanceof String[]));
	}

	/**
	 * Vectors can contain any object, but we need to code the objects normally
	 * encoded for us because they are inside a vector.
	 * @param typename
	 * @return return true if the consitituent elements of the vector cannot be encoded by this type converter and require special handling
	 */
	public boolean isVectorComplexType(String typename) {
		return typename.equals("stringArray");
	}

	/**
	 * Return the the typepairs supported in this translator.
	 * @return an array of typepairs supported in this translator
	 */
	public TypePair[] getSupportedTypePairs(){
		// The shared static array is returned, not a copy.
		return typePairs;
	}
}
