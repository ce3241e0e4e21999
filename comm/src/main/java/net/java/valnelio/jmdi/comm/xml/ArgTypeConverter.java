package net.java.valnelio.jmdi.comm.xml;

/**
 * Gives the type names and texts of the values of an ArgArray for their
 * XML form, and makes the values again from them.
 */
public interface ArgTypeConverter {

    /** The type name of the value's class, null when not known. */
    public String getTypeName(Object o) throws IllegalArgumentException;

    /** The length of an array, -1 when not an array. */
    public int getLength(Object o) throws IllegalArgumentException;

    /** The text of a scalar value. */
    public String getScalarValue(Object o) throws IllegalArgumentException;

    /** An ArgArray or Vector standing for a complex value. */
    public Object getComplexValue(Object o) throws IllegalArgumentException;

    /** A scalar value from its type name, array length (or null) and text. */
    public Object getObject(String typeName, String len, String value) throws Exception;

    /** A complex value from its type name and the ArgArray or Vector read. */
    public Object getObject(String typeName, Object value) throws Exception;

    public boolean isComplexType(Object o);

    /** True when the elements of a Vector of this type need special handling. */
    public boolean isVectorComplexType(String typename);

    public TypePair[] getSupportedTypePairs();
}
