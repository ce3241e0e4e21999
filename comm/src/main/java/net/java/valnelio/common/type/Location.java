/*
 * Holds a position as three coordinate texts plus integer datum and fix codes, with getters and
 * setters for each. getInstance always returns this exact class, and equals and hashCode both rest
 * on the same five values, so two locations of either subclass compare by content alone.
 */
package net.java.valnelio.common.type;

/**
 * A geographic position: latitude, longitude and altitude kept as text,
 * with the datum and fix codes.
 */
public class Location {

    /**
     * Coordinates stay text so they pass on unchanged where doubles are not parsed; LocationJ2se
     * parses them only when read.
     */
    private String latitude = "0";
    private String longitude = "0";
    private String altitude = "0";
    private int datum;
    private int fix;

    /**
     * A Location of exactly this class (the type converters key on the class).
     */
    public static Location getInstance() {
        return new Location();
    }

    public String getLatitudeString() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitudeString() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAltitudeString() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public int getDatum() {
        return datum;
    }

    public void setDatum(int datum) {
        this.datum = datum;
    }

    public int getFix() {
        return fix;
    }

    public void setFix(int fix) {
        this.fix = fix;
    }

    public String toString() {
        return latitude + "," + longitude + "," + altitude + " datum=" + datum + " fix=" + fix;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Location))
            return false;
        Location l = (Location)o;
        // String.valueOf lets a null coordinate compare as "null" instead of throwing, and
        // instanceof Location makes a LocationJ2me equal a LocationJ2se with the same fields.
        return String.valueOf(latitude).equals(String.valueOf(l.latitude))
            && String.valueOf(longitude).equals(String.valueOf(l.longitude))
            && String.valueOf(altitude).equals(String.valueOf(l.altitude))
            && datum == l.datum && fix == l.fix;
    }

    public int hashCode() {
        // toString carries all five fields, so locations equal under equals give the same text and
        // hash.
        return toString().hashCode();
    }
}
