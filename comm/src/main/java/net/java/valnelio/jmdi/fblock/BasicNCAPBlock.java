package net.java.valnelio.jmdi.fblock;

import java.net.InetAddress;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.Log;
import net.java.valnelio.jmdi.service.CommFabric;

/**
 * The NCAP of a server; it announces itself so that the federation knows it.
 */
public class BasicNCAPBlock extends NCAPBlock {

    /** the topic announcements go to when none is given */
    public static final String ANNOUNCE_TOPIC = "ncapAnnounce";

    private static Log log = Log.getLogger("net.java.valnelio.jmdi.fblock.BasicNCAPBlock");

    /**
     * Publish {"metaData": {"url", "ip", "hostname"}} of this NCAP.
     * @param topic the topic, or null for the default announcement topic
     */
    public void announceNCAP(String topic) {
        ArgArray md = new ArgArray();
        md.put("url", getNCAPNetworkId().toString());
        md.put("hostname", getHostName());
        try {
            md.put("ip", InetAddress.getLocalHost().getHostAddress());
        } catch (Exception e) {
            log.log(2, "Unable to get the host address", e);
            md.put("ip", "127.0.0.1");
        }
        ArgArray value = new ArgArray();
        value.put("metaData", md);
        CommFabric.getCommFabric().publish((topic == null) ? ANNOUNCE_TOPIC : topic, value);
    }
}
