package net.java.valnelio.jmdi.fblock;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.java.valnelio.common.exception.OpException;
import net.java.valnelio.common.fblock.Entity;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.Log;
import net.java.valnelio.common.util.SubscriberRegistry;
import net.java.valnelio.jmdi.service.CommFabric;
import net.java.valnelio.jmdi.service.SubscriberCallback;
import net.java.valnelio.jmdi.service.SubscriberPort;

/**
 * Base of all blocks of the NCAP.  A block is registered under an instance
 * name, configured from an ArgArray, made active, and talks to other blocks
 * through its publication and subscription ports:
 * <pre>
 *   FunctionBlock.subPorts = { portName = { qual = topic }, ... }
 *   FunctionBlock.pubPorts = { portName = { qual = topic }, ... }
 * </pre>
 * The operations a block answers are the values of its public static
 * String fields named OpId...
 */
public class FunctionBlock implements Entity, SubscriberCallback {

    public static final String OpIdGetEntityMetaData = "GetEntityMetaData";

    private static Log log = Log.getLogger("net.java.valnelio.jmdi.fblock.FunctionBlock");

    /** 2 once the block is active */
    protected int blockMajorState = 0;

    private String instanceName;
    /** port name to Short id */
    private Hashtable subIds = new Hashtable();
    private Hashtable pubIds = new Hashtable();
    /** publication topics by id */
    private Vector pubTopics = new Vector();

    public String getInstanceName() {
        return instanceName;
    }

    void setInstanceName(String name) {
        instanceName = name;
    }

    public String getOwningBlockObjectName() {
        return "NCAP";
    }

    public String getDescription() {
        return getClass().getName();
    }

    /**
     * Read the ports and register the subscriptions.
     */
    public void configure(ArgArray configuration) throws Exception {
        SubscriberRegistry.getSubscriberRegistry().unregister(this);
        subIds.clear();
        pubIds.clear();
        pubTopics.removeAllElements();
        ArgArray subPorts = configuration.getArgArray("FunctionBlock.subPorts", new ArgArray());
        for (Enumeration e = subPorts.keys(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            Short id = new Short((short)subIds.size());
            subIds.put(name, id);
            String topic = ((ArgArray)subPorts.get(name)).getString("qual");
            SubscriberRegistry.getSubscriberRegistry().register(
                new SubscriberPort(this, id.shortValue(), topic, instanceName));
        }
        ArgArray pubPorts = configuration.getArgArray("FunctionBlock.pubPorts", new ArgArray());
        for (Enumeration e = pubPorts.keys(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            pubIds.put(name, new Short((short)pubTopics.size()));
            pubTopics.addElement(((ArgArray)pubPorts.get(name)).getString("qual"));
        }
    }

    /**
     * The id of a subscription port, -1 when not configured.
     */
    public short getSubIDFromName(String name) {
        Short id = (Short)subIds.get(name);
        return (id == null) ? -1 : id.shortValue();
    }

    /**
     * The id of a publication port, -1 when not configured.
     */
    public short getPubIDFromName(String name) {
        Short id = (Short)pubIds.get(name);
        return (id == null) ? -1 : id.shortValue();
    }

    /**
     * Publish a value on the topic of a publication port; nothing for -1.
     */
    public void publish(short pubId, ArgArray value) throws OpException {
        if (pubId < 0 || pubId >= pubTopics.size())
            return;
        String topic = (String)pubTopics.elementAt(pubId);
        if (topic == null)
            throw new OpException("No topic for publication " + pubId + " of " + instanceName);
        CommFabric.getCommFabric().publish(topic, value);
    }

    /**
     * Blocks that subscribe override this.
     */
    public void notifySubscriber(short subId, String topic, ArgArray inArgs) throws OpException {
    }

    public ArgArray perform(String operationId, ArgArray arguments) throws Exception, OpException {
        if (OpIdGetEntityMetaData.equals(operationId))
            return getEntityMetaData();
        throw new OpException("Unknown operation " + operationId + " for " + instanceName);
    }

    /**
     * Describes the block: "operations" is the Vector of operation names.
     */
    public ArgArray getEntityMetaData() {
        Vector ops = new Vector();
        Field[] fields = getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (f.getName().startsWith("OpId") && f.getType() == String.class
                    && Modifier.isStatic(f.getModifiers())) {
                try {
                    if (!ops.contains(f.get(null)))
                        ops.addElement(f.get(null));
                } catch (IllegalAccessException e) {
                    log.log(2, "Cannot read " + f, e);
                }
            }
        }
        ArgArray md = new ArgArray();
        md.put("operations", ops);
        return md;
    }

    public void goActive() throws OpException {
        blockMajorState = 2;
    }

    /**
     * Remove the block's subscriptions.
     */
    public void destroy() {
        SubscriberRegistry.getSubscriberRegistry().unregister(this);
        blockMajorState = 0;
    }
}
