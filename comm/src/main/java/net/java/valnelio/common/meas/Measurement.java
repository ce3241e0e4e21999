package net.java.valnelio.common.meas;

import net.java.valnelio.common.type.ArgArray;

/**
 * One measured sample with its fields ("id", "mid", "value", "timestamp", ...).
 * A locked measurement refuses changes.
 */
public class Measurement extends ArgArray {

    private boolean locked = false;

    public Measurement() {
        super();
    }

    public Measurement(ArgArray src) {
        super(src);
    }

    public synchronized Object put(Object name, Object value) {
        if (locked)
            throw new IllegalStateException("Measurement is locked");
        return super.put(name, value);
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public boolean locked() {
        return locked;
    }
}
