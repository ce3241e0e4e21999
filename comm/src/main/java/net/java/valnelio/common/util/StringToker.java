package net.java.valnelio.common.util;

import java.util.StringTokenizer;

/**
 * Splits a text into tokens at the given delimiter characters.
 */
public class StringToker extends StringTokenizer {

    public StringToker(String text, String delimiters) {
        super(text, delimiters);
    }
}
