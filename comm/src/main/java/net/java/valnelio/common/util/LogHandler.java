package net.java.valnelio.common.util;

/**
 * Receives every message that the global log passes on.
 */
public interface LogHandler {

    public void log(String name, int level, String msg, Throwable ex);
}
