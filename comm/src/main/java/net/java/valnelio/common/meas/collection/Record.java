package net.java.valnelio.common.meas.collection;

import net.java.valnelio.common.type.ArgArray;

/**
 * A collection of measurements, each under its own name.
 */
public class Record extends ArgArray {

    public Record() {
        super();
    }

    public Record(ArgArray src) {
        super(src);
    }
}
