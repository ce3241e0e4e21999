package net.java.valnelio.common.type;

/**
 * Location with its coordinates as doubles; a new one is at 0,0,0.
 */
public class LocationJ2se extends Location {

    /**
     * The given location as a LocationJ2se (itself when it is one).
     */
    public static LocationJ2se convert(Location loc) {
        if (loc instanceof LocationJ2se)
            return (LocationJ2se)loc;
        LocationJ2se res = new LocationJ2se();
        res.setLatitude(loc.getLatitudeString());
        res.setLongitude(loc.getLongitudeString());
        res.setAltitude(loc.getAltitudeString());
        res.setDatum(loc.getDatum());
        res.setFix(loc.getFix());
        return res;
    }

    public double getLatitude() {
        return Double.parseDouble(getLatitudeString().trim());
    }

    public double getLongitude() {
        return Double.parseDouble(getLongitudeString().trim());
    }

    public double getAltitude() {
        return Double.parseDouble(getAltitudeString().trim());
    }
}
