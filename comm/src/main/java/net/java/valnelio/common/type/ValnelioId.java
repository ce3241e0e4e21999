/*
 * Parses and builds valnelio addresses. The text constructor strips the scheme, cuts off the query
 * into ordered items, then splits an optional authority (with identity) from the object type and
 * name. toString rebuilds a canonical text from the fields, and the copy constructor, equals and
 * hashCode all go through that text.
 */
package net.java.valnelio.common.type;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An address of the form
 * <pre>valnelio:[//[identity@]authority]/[objectType/objectName][?item=value&amp;...]</pre>
 * The object type is "i" for an instance and "p" for a publication topic.
 * An id without authority is local.
 */
public class ValnelioId {

    public static final String SCHEME = "valnelio:";

    private String identity;
    private String authority;
    private String objectType;
    private String objectName;
    /** item names in the order given, and their values */
    private Vector itemNames = new Vector();
    /**
     * putItem keeps this table and itemNames in step: a repeated name keeps its first position but
     * takes the latest value.
     */
    private Hashtable items = new Hashtable();

    /**
     * A local id with no object.
     */
    public ValnelioId() {
    }

    public ValnelioId(ValnelioId src) {
        this(src.toString());
    }

    public ValnelioId(String text) {
        String rest = text;
        if (rest.startsWith(SCHEME))
            rest = rest.substring(SCHEME.length());
        int q = rest.indexOf('?');
        if (q >= 0) {
            String query = rest.substring(q + 1);
            rest = rest.substring(0, q);
            int start = 0;
            while (start < query.length()) {
                int end = query.indexOf('&', start);
                if (end < 0)
                    end = query.length();
                String pair = query.substring(start, end);
                int eq = pair.indexOf('=');
                // A pair such as "=v" has eq 0 and is stored as name "=v" with an empty value;
                // empty pairs from "&&" are skipped.
                if (eq > 0)
                    putItem(pair.substring(0, eq), pair.substring(eq + 1));
                else if (pair.length() > 0)
                    putItem(pair, "");
                start = end + 1;
            }
        }
        if (rest.startsWith("//")) {
            // The authority runs from after "//" to the next '/' or the end; lastIndexOf lets the
            // identity itself hold '@', as "//u@h/i/x" gives identity "u", authority "h".
            int slash = rest.indexOf('/', 2);
            if (slash < 0)
                slash = rest.length();
            String auth = rest.substring(2, slash);
            rest = rest.substring(slash);
            int at = auth.lastIndexOf('@');
            if (at >= 0) {
                identity = auth.substring(0, at);
                auth = auth.substring(at + 1);
            }
            setAuthority(auth);
        }
        if (rest.startsWith("/"))
            rest = rest.substring(1);
        if (rest.length() > 0) {
            // Only the first slash splits type from name, so "i/a/b" gives type "i" and name
            // "a/b"; "i/" leaves the name null.
            int slash = rest.indexOf('/');
            if (slash < 0) {
                objectType = rest;
            } else {
                objectType = rest.substring(0, slash);
                setObjectName(rest.substring(slash + 1));
            }
        }
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getAuthority() {
        return authority;
    }

    /** An empty authority is no authority (local). */
    public void setAuthority(String authority) {
        this.authority = (authority == null || authority.length() == 0) ? null : authority;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = (objectName == null || objectName.length() == 0) ? null : objectName;
    }

    public String getItem(String name, String def) {
        String val = (String)items.get(name);
        return (val == null) ? def : val;
    }

    public void putItem(String name, String value) {
        if (!items.containsKey(name))
            itemNames.addElement(name);
        items.put(name, value);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(SCHEME);
        if (authority != null) {
            buf.append("//");
            // The identity is written only with an authority, so an identity parsed before an
            // empty authority is dropped from the text.
            if (identity != null)
                buf.append(identity).append('@');
            buf.append(authority);
        }
        // The '/' is always written, so an empty id prints as "valnelio:/", which parses back to
        // the same empty id.
        buf.append('/');
        if (objectType != null) {
            buf.append(objectType);
            if (objectName != null)
                buf.append('/').append(objectName);
        }
        for (int i = 0; i < itemNames.size(); i++) {
            String name = (String)itemNames.elementAt(i);
            buf.append(i == 0 ? '?' : '&');
            buf.append(name).append('=').append(items.get(name));
        }
        return buf.toString();
    }

    public boolean equals(Object o) {
        // Equality goes through the text, so item order matters: "?a=1&b=2" differs from
        // "?b=2&a=1".
        return (o instanceof ValnelioId) && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }
}
