package net.java.valnelio.jmdi.service;

import java.util.Hashtable;
import java.util.Vector;

import net.java.valnelio.common.exception.OpException;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.ValnelioId;
import net.java.valnelio.common.util.Log;
import net.java.valnelio.common.util.SubscriberRegistry;
import net.java.valnelio.jmdi.fblock.FunctionBlock;
import net.java.valnelio.jmdi.fblock.MessageQueueBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;

/**
 * Carries publications to their subscribers and client messages to their
 * destinations.  Messages for another NCAP wait in the MessageQueueBlock
 * until that NCAP collects them.
 */
public class CommFabric {

    public static final String DEST = "Dest";
    public static final String OPID = "OpId";
    public static final String OPNAME = "OpName";
    public static final String VALUE = "Value";
    public static final String RETDEST = "RetDest";
    public static final String RETOP = "RetOp";

    private static Log log = Log.getLogger("net.java.valnelio.jmdi.service.CommFabric");
    private static CommFabric fabric = new CommFabric();

    /** operation name to its number (a Short) */
    private static Hashtable opIds = new Hashtable();

    public static CommFabric getCommFabric() {
        return fabric;
    }

    /**
     * Calls every port subscribed to exactly this topic, in this thread.
     * A subscriber's exception is logged and the others are still called.
     */
    public void publish(String topic, ArgArray value) {
        Vector ports = SubscriberRegistry.getSubscriberRegistry().getAllSubscriberPorts();
        for (int i = 0; i < ports.size(); i++) {
            SubscriberPort port = (SubscriberPort)ports.elementAt(i);
            try {
                if (topic.equals(port.getSubscriptionQualifier()))
                    port.getCallback().notifySubscriber(port.getSubId(), topic, value);
            } catch (Throwable e) {
                log.log(1, "Error notifying " + port.getDescription() + " of " + topic, e);
            }
        }
    }

    /**
     * The number of an operation name, given on first use.
     */
    public static synchronized Short getOpId(String opName) {
        Short id = (Short)opIds.get(opName);
        if (id == null) {
            id = new Short((short)(opIds.size() + 1));
            opIds.put(opName, id);
        }
        return id;
    }

    /**
     * Build a client message.
     * @param dest where the message goes ("p" a topic, "i" a block instance)
     * @param opName the operation performed at an "i" destination
     * @param payload the value published or the operation's arguments
     * @param retDest where the operation's result goes, or null
     * @param retOp the operation performed with the result at an "i" return destination
     */
    public static ArgArray createClientMessage(ValnelioId dest, String opName,
            ArgArray payload, ValnelioId retDest, String retOp) {
        ArgArray message = new ArgArray();
        message.put(DEST, dest);
        if (opName != null) {
            message.put(OPNAME, opName);
            message.put(OPID, getOpId(opName));
        }
        message.put(VALUE, payload);
        message.put(RETDEST, retDest);
        message.put(RETOP, retOp);
        return message;
    }

    /**
     * Deliver a client message: queue it when its destination is another
     * NCAP, else publish it or perform it here and send on its result.
     */
    public void sendMessage(ArgArray message) {
        ValnelioId dest = (ValnelioId)message.get(DEST);
        NCAPBlock ncap = NCAPBlock.getNCAPBlock();
        try {
            String auth = dest.getAuthority();
            if (auth != null && !auth.equals(ncap.getNCAPNetworkId().getAuthority())) {
                MessageQueueBlock mq = (MessageQueueBlock)ncap.lookupObject("MessageQueueBlock");
                if (mq == null)
                    throw new OpException("No MessageQueueBlock for " + dest);
                mq.addMessage(message);
                return;
            }
            ArgArray value = message.getArgArray(VALUE, new ArgArray());
            if ("p".equals(dest.getObjectType())) {
                publish(dest.getObjectName(), value);
                return;
            }
            FunctionBlock block = ncap;
            if (dest.getObjectName() != null)
                block = (FunctionBlock)ncap.lookupObject(dest.getObjectName());
            if (block == null)
                throw new OpException("Unknown destination " + dest);
            ArgArray result = block.perform(message.getString(OPNAME), value);
            ValnelioId retDest = (ValnelioId)message.get(RETDEST);
            if (retDest != null)
                sendMessage(createClientMessage(retDest, message.getString(RETOP), result, null, null));
        } catch (Throwable e) {
            log.log(1, "Error sending message to " + dest, e);
        }
    }
}
