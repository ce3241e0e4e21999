package net.java.valnelio.common.type;

/**
 * Float64 for the J2ME side, which has no double: the value stays text.
 */
public class Float64J2me extends Float64 {

    public Float64J2me() {
        super();
    }

    public Float64J2me(String value) {
        super(value);
    }
}
