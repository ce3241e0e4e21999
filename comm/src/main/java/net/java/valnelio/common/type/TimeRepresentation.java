package net.java.valnelio.common.type;

/**
 * A point in time, in milliseconds since 1970; its text is that number.
 */
public class TimeRepresentation {

    private long time;

    /**
     * The current time.
     */
    public TimeRepresentation() {
        this(System.currentTimeMillis());
    }

    public TimeRepresentation(long time) {
        this.time = time;
    }

    /**
     * @param text the text given by toString
     */
    public TimeRepresentation(String text) {
        this(Long.parseLong(text.trim()));
    }

    public long getTime() {
        return time;
    }

    public String toString() {
        return Long.toString(time);
    }

    public boolean equals(Object o) {
        return (o instanceof TimeRepresentation) && ((TimeRepresentation)o).time == time;
    }

    public int hashCode() {
        return (int)(time ^ (time >>> 32));
    }
}
