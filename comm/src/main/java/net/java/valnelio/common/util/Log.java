package net.java.valnelio.common.util;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Named logger.  Level 1 is errors, larger levels give more detail.
 * A message is passed on when its level is at or below the global level:
 * it goes to System.err and to every handler of the global log.
 */
public class Log {

    public static final String GLOBAL = "global";

    private static Hashtable loggers = new Hashtable();
    private static int globalLevel = 2;
    private static Vector handlers = new Vector();

    private String name;

    protected Log(String name) {
        this.name = name;
    }

    public static synchronized Log getLogger(String name) {
        Log log = (Log)loggers.get(name);
        if (log == null) {
            log = new Log(name);
            loggers.put(name, log);
        }
        return log;
    }

    public static Log getInstance(String name) {
        return getLogger(name);
    }

    public static Log getGlobal() {
        return getLogger(GLOBAL);
    }

    public int getLevel() {
        return globalLevel;
    }

    public void setLevel(int level) {
        globalLevel = level;
    }

    public void addHandler(LogHandler h) {
        if (!handlers.contains(h))
            handlers.addElement(h);
    }

    public void removeHandler(LogHandler h) {
        handlers.removeElement(h);
    }

    public boolean isLoggable(int level) {
        return level <= globalLevel;
    }

    public void info(String msg) {
        log(3, msg, null);
    }

    public void log(int level, String msg) {
        log(level, msg, null);
    }

    public void log(int level, String msg, Throwable ex) {
        if (!isLoggable(level))
            return;
        System.err.println(new Date() + " [" + level + "] " + name + ": " + msg);
        if (ex != null)
            ex.printStackTrace();
        Object[] hs = handlers.toArray();
        for (int i = 0; i < hs.length; i++)
            ((LogHandler)hs[i]).log(name, level, msg, ex);
    }
}
