package net.java.valnelio.common.type;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * A set of named values, as passed to and from function block operations
 * and publications.
 */
public class ArgArray extends Hashtable {

    public ArgArray() {
        super();
    }

    /**
     * Copy the entries of another set of values.
     */
    public ArgArray(Map src) {
        super(src);
    }

    /**
     * Set a named value; a null value removes the name.
     */
    public synchronized Object put(Object name, Object value) {
        if (value == null)
            return remove(name);
        return super.put(name, value);
    }

    /**
     * Tests whether a NAME is present.
     */
    public synchronized boolean contains(Object name) {
        return containsKey(name);
    }

    public Hashtable getHashtable() {
        return this;
    }

    /**
     * The text of a value, or null when absent.
     */
    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String def) {
        Object val = get(name);
        return (val == null) ? def : val.toString();
    }

    /**
     * A value as a long, from a Number or its text; -1 when absent.
     */
    public long getLong(String name) {
        Object val = get(name);
        if (val == null)
            return -1;
        if (val instanceof Number)
            return ((Number)val).longValue();
        return Long.parseLong(val.toString().trim());
    }

    public int getInt(String name, int def) {
        Object val = get(name);
        if (val == null)
            return def;
        if (val instanceof Number)
            return ((Number)val).intValue();
        return Integer.parseInt(val.toString().trim());
    }

    public boolean getBool(String name, boolean def) {
        Object val = get(name);
        if (val == null)
            return def;
        if (val instanceof Boolean)
            return ((Boolean)val).booleanValue();
        if (val instanceof Number)
            return ((Number)val).intValue() != 0;
        return "true".equalsIgnoreCase(val.toString().trim());
    }

    public ArgArray getArgArray(String name) {
        return getArgArray(name, null);
    }

    public ArgArray getArgArray(String name, ArgArray def) {
        Object val = get(name);
        return (val instanceof ArgArray) ? (ArgArray)val : def;
    }

    public Vector getVector(String name) {
        return getVector(name, null);
    }

    public Vector getVector(String name, Vector def) {
        Object val = get(name);
        return (val instanceof Vector) ? (Vector)val : def;
    }
}
