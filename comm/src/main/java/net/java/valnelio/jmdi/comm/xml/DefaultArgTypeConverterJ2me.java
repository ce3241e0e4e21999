package net.java.valnelio.jmdi.comm.xml;

import java.util.Enumeration;
import java.util.Hashtable;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.Float64;
import net.java.valnelio.common.type.Float64J2me;
import net.java.valnelio.common.type.Location;
import net.java.valnelio.common.type.LocationJ2me;
import net.java.valnelio.common.util.StringToker;

/**
 * Interface to get various attributes of an ArgArray type.  
 * This version exchanges arg arrays to xml arrays.
 */
public class DefaultArgTypeConverterJ2me implements ArgTypeConverter{

	/**
	 * Array of typenames/class pairs
	 */
	private static TypePair[] typePairs;
	
	/**
	 * Hashtable of class to "typenames"
	 */
	private static Hashtable class2Type;

	private void genClasses() {
		class2Type = new Hashtable();
		// Only these three types are known here. getTypeName returns null for every other class,
		// including the non-J2me Location and Float64.
		class2Type.put(new LocationJ2me().getClass(), "location");
		class2Type.put(new Float64J2me().getClass(), "float");
		class2Type.put(new Float64J2me[0].getClass(), "floatArray");
        
		typePairs = new TypePair[class2Type.size()];
		int i=0;
		Enumeration e = class2Type.keys();
		while (e.hasMoreElements()) {
			Class cls = (Class)e.nextElement();
			typePairs[i++] = new TypePair((String)class2Type.get(cls), cls);
		}
	}

	public DefaultArgTypeConverterJ2me(){
		synchronized (DefaultArgTypeConverterJ2me.class) {
			if (class2Type == null ) genClasses();
		}
	}

	/**
	 * Return the string typename (like "location", "float" or "floatArray").
	 * @param o the type name is of interest
	 */
	public String getTypeName(Object o) throws IllegalArgumentException{
		return (String)class2Type.get(o.getClass());
	}

	/**
	 * Return the length of this object if it is an array.  Return -1 if not an array.
	 * @param o the type name is of interest
	 */
	public int getLength(Object o) throws IllegalArgumentException{
		int res = -1;
		// assume it is some kind of object array
		if (o instanceof Object[]) {
			Object[] objects = (Object[]) o;
			res = objects.length;
		}
		return res;
	}

	/**
	 * Return true if the Object is a complex data type (a LocationJ2me).
	 * @param o the object to check
	 * @return true is a complex type
	 */
	public boolean isComplexType(Object o){
		// A plain Location is not treated as complex by this converter.
		return o instanceof LocationJ2me;
	}

	/**
	 * Vectors can contain any object, but we need to code the objects normally
	 * encoded for us because they are inside a vector.
	 * @param typename
	 * @return return true if the consitituent elements of the vector cannot be encoded by this type converter and require special handling
	 */
	public boolean isVectorComplexType(String typename){
		return false;
	}

	/**
	 * Return value of complex type in an Object that can be passed to another
	 * converter to get the true value.  Location instances are placed
	 * in an ArgArray to ease the encoding to XML.
	 * This may return null if the object is not a supported complex type
	 * @param o object that converted
	 * @return converted object
	 */
	public Object getComplexValue(Object o) throws IllegalArgumentException {
		Object ret = null;
		if (o instanceof LocationJ2me) {
			LocationJ2me loc = (LocationJ2me)o;
			ArgArray aa = new ArgArray();
			// The key names must match the ones the two-argument getObject reads back.
			aa.put("lat", loc.getLatitudeString());
			aa.put("log", loc.getLongitudeString());
			aa.put("alt", loc.getAltitudeString());
			aa.put("datum", new Integer(loc.getDatum()).toString());
			aa.put("fix", new Integer(loc.getFix()).toString());
			ret = aa;
		}
		return ret;
	}

	/**
	 * Return value of scalar object in string form ready to place in XML attr
	 * @param o the type name is of interest
	 */
	public String getScalarValue(Object o) throws IllegalArgumentException{
		String res = null;
		if (o instanceof Object[]) {
			StringBuffer buf = new StringBuffer();
			Object[] objects = (Object[])o;
			// Elements are joined with single spaces. A null element throws NullPointerException.
			for (int i=0; i<objects.length; i++) {
				if (i>0)buf.append(" ");
				buf.append(objects[i].toString());
			}
			res = buf.toString();
		} else {
			// this assumes that the toString methods return a proper value.
			res = o.toString();
		}
		return res;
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
			ilen = Integer.parseInt(len);
			// every element takes at least one character of the value
			if (ilen < 0 || (ilen > 0 && (value == null || ilen > value.length()))) {
				throw new IllegalArgumentException("Invalid array length: "+len);
			}
		}
		// Decoding goes through Float64.getInstance for both float types, while encoding keys on
		// the Float64J2me classes.
		if ("float".equals(typeName)) {
			val = Float64.getInstance(value);
		} else if ("floatArray".equals(typeName)) {
			Float64[] ival = new Float64[ilen];
		        StringToker stok = new StringToker(value," \r\n\t");
			for (int i=0 ; i < ilen;i++) {
				ival[i] = Float64.getInstance(stok.nextToken());
			}
			val = ival;
		} else {
			throw new IllegalArgumentException("Unexpected scalar type: "+typeName);
		}
		return val;
	}

	/**
	 * Called by "handlers" to create an instance of an object
	 *	from a value of any kind.  Only locations are supported.
	 * @param typeName the type name is of interest
	 * @param value the value
	 */
	public Object getObject(String typeName, Object value) throws Exception {
		Object val = null;
                if ("location".equals(typeName)) {
            		ArgArray aa = (ArgArray)value;
			Location loc = Location.getInstance();
			// Missing keys default to "0" or 0 instead of throwing. The value must still be an
			// ArgArray.
			loc.setLatitude(aa.getString("lat", "0"));
			loc.setLongitude(aa.getString("log", "0"));
			loc.setAltitude(aa.getString("alt", "0"));
			loc.setDatum(aa.getInt("datum", 0));
			loc.setFix(aa.getInt("fix", 0));
			val = loc;
                } else throw new IllegalArgumentException("Unexpected complex type: "+typeName);
		return val;
	}

	/**
	 * Return the the typepairs supported in this translator.
	 * @return an array of typepairs supported in this translator
	 */
	public TypePair[] getSupportedTypePairs(){
		return typePairs;
	}
}
