package net.java.valnelio.common.type;

/**
 * Location for the J2ME side, which has no double: the coordinates stay text.
 */
public class LocationJ2me extends Location {
}
