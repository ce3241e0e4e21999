package net.java.valnelio.jmdi.service;

import net.java.valnelio.common.exception.OpException;

/**
 * One subscription of a block: the topic it listens to, the id the block
 * knows it by, and the callback notified of each publication.
 */
public class SubscriberPort {

    private SubscriberCallback callback;
    private short subId;
    private String topic;
    private String ownerName;

    public SubscriberPort(SubscriberCallback callback, short subId, String topic, String ownerName) {
        this.callback = callback;
        this.subId = subId;
        this.topic = topic;
        this.ownerName = ownerName;
    }

    public SubscriberCallback getCallback() {
        return callback;
    }

    public short getSubId() {
        return subId;
    }

    /**
     * The topic subscribed to.
     */
    public String getSubscriptionQualifier() throws OpException {
        if (topic == null)
            throw new OpException("No topic for subscription " + subId + " of " + ownerName);
        return topic;
    }

    /**
     * The name of the block owning this port.
     */
    public String getDescription() {
        return ownerName;
    }
}
