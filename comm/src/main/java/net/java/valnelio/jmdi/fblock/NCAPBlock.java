package net.java.valnelio.jmdi.fblock;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.java.valnelio.common.exception.OpException;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.ValnelioId;
import net.java.valnelio.common.util.Log;
import net.java.valnelio.common.util.SubscriberRegistry;

/**
 * The NCAP: the registry of the named objects (blocks) of this process.
 */
public class NCAPBlock extends FunctionBlock {

    public static final String NCAP_NAME = "NCAP";
    public static final String OpIdGetNetworkVisibleServerObjects = "GetNetworkVisibleServerObjects";

    private static Log log = Log.getLogger("net.java.valnelio.jmdi.fblock.NCAPBlock");
    private static NCAPBlock ncap;

    private Hashtable objects = new Hashtable();

    /**
     * The NCAP of this process, created on first use.
     */
    public static synchronized NCAPBlock getNCAPBlock() {
        if (ncap == null) {
            ncap = new BasicNCAPBlock();
            ncap.registerObject(NCAP_NAME, ncap);
        }
        return ncap;
    }

    /**
     * Register an object under a name; a block takes it as its instance name.
     */
    public void registerObject(String name, Object obj) {
        if (obj instanceof FunctionBlock)
            ((FunctionBlock)obj).setInstanceName(name);
        objects.put(name, obj);
    }

    /**
     * The object registered under a name, or null.
     */
    public Object lookupObject(String name) {
        return (name == null) ? null : objects.get(name);
    }

    public Hashtable getAllObjectsMap() {
        return objects;
    }

    public Vector getAllObjects() {
        return new Vector(objects.values());
    }

    /**
     * This NCAP's address: valnelio://hostname/
     */
    public ValnelioId getNCAPNetworkId() {
        return new ValnelioId("valnelio://" + getHostName() + "/");
    }

    static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            log.log(2, "Unable to get the host name", e);
            return "localhost";
        }
    }

    public ArgArray perform(String operationId, ArgArray arguments) throws Exception, OpException {
        if (OpIdGetNetworkVisibleServerObjects.equals(operationId)) {
            ArgArray ret = new ArgArray();
            ret.put("result", new Vector(objects.keySet()));
            return ret;
        }
        return super.perform(operationId, arguments);
    }

    /**
     * Destroy every registered block and empty the registry and the
     * subscriptions; the NCAP stays registered.
     */
    public void destroy() {
        for (Enumeration e = getAllObjects().elements(); e.hasMoreElements();) {
            Object obj = e.nextElement();
            if (obj instanceof FunctionBlock && obj != this) {
                try {
                    ((FunctionBlock)obj).destroy();
                } catch (Throwable t) {
                    log.log(1, "Error destroying " + obj, t);
                }
            }
        }
        objects.clear();
        SubscriberRegistry.getSubscriberRegistry().clear();
        super.destroy();
        registerObject(NCAP_NAME, this);
    }
}
