package net.java.valnelio.common.type;

/**
 * The units of a measured value, as text (for instance "degC").
 */
public class Units {

    private String units;

    public Units() {
        this("");
    }

    public Units(String units) {
        this.units = (units == null) ? "" : units;
    }

    public String toString() {
        return units;
    }

    public boolean equals(Object o) {
        return (o instanceof Units) && units.equals(o.toString());
    }

    public int hashCode() {
        return units.hashCode();
    }
}
