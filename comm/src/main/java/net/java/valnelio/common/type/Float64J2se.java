package net.java.valnelio.common.type;

/**
 * Float64 for platforms with double support.
 */
public class Float64J2se extends Float64 {

    /**
     * The value of a Float64 as a double.
     */
    public static double doubleValue(Float64 f) {
        return Double.parseDouble(f.toString().trim());
    }
}
