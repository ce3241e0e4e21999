package net.java.valnelio.common.util;

import java.util.Vector;

import net.java.valnelio.jmdi.service.SubscriberCallback;
import net.java.valnelio.jmdi.service.SubscriberPort;

/**
 * Holds the subscription ports of all blocks of this NCAP.
 */
public class SubscriberRegistry {

    private static SubscriberRegistry registry = new SubscriberRegistry();

    private Vector ports = new Vector();

    public static SubscriberRegistry getSubscriberRegistry() {
        return registry;
    }

    public void register(SubscriberPort port) {
        ports.addElement(port);
    }

    /**
     * Remove every port of the given callback.
     */
    public synchronized void unregister(SubscriberCallback callback) {
        for (int i = ports.size() - 1; i >= 0; i--) {
            if (((SubscriberPort)ports.elementAt(i)).getCallback() == callback)
                ports.removeElementAt(i);
        }
    }

    public void clear() {
        ports.removeAllElements();
    }

    /**
     * A copy of the list of all ports.
     */
    public Vector getAllSubscriberPorts() {
        return (Vector)ports.clone();
    }
}
