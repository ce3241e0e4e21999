package net.java.valnelio.jmdi.service;

import net.java.valnelio.common.exception.OpException;
import net.java.valnelio.common.type.ArgArray;

/**
 * Receives the publications of the topics it is subscribed to.
 */
public interface SubscriberCallback {

    /**
     * Called for every publication on the subscribed topic.
     * @param subId the id of the subscription port that matched
     * @param topic the publication topic
     * @param inArgs the published value
     */
    public void notifySubscriber(short subId, String topic, ArgArray inArgs) throws OpException;
}
