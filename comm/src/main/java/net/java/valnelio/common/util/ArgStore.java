package net.java.valnelio.common.util;

import java.io.FileInputStream;
import java.util.Vector;

/**
 * Reads stored values, such as configuration files.
 */
public class ArgStore {

    private static ArgStore store = new ArgStore();

    public static ArgStore getInstance() {
        return store;
    }

    /**
     * Read a configuration file: a Vector of ArgArrays in XML form.
     */
    public Vector loadVector(String file) throws Exception {
        // loadVector closes the stream
        return ArgXmlConverter.loadVector(new FileInputStream(file));
    }
}
