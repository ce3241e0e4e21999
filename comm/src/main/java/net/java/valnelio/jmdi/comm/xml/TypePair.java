package net.java.valnelio.jmdi.comm.xml;

/**
 * A type name and the class it stands for.
 */
public class TypePair {

    private String typeName;
    private Class cls;

    public TypePair(String typeName, Class cls) {
        this.typeName = typeName;
        this.cls = cls;
    }
}
