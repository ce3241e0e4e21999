package net.java.valnelio.common.type;

/**
 * A floating point value as carried in messages: it is kept as its text,
 * so that platforms without double support can pass it on unchanged.
 */
public class Float64 {

    private String value;

    public Float64() {
        this("0");
    }

    public Float64(String value) {
        this.value = value;
    }

    /**
     * A Float64 of exactly this class (the type converters key on the class).
     */
    public static Float64 getInstance(String value) {
        return new Float64(value);
    }

    public String toString() {
        return value;
    }

    public boolean equals(Object o) {
        return (o instanceof Float64) && value.equals(o.toString());
    }

    public int hashCode() {
        return value.hashCode();
    }
}
