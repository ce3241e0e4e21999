/*
 * Exercises the NCAP runtime. StartupInit loads block configurations into the singleton NCAPBlock.
 * Blocks publish and subscribe on topics through their port tables. CommFabric client messages
 * reach local blocks, or wait in MessageQueueBlock when their destination is remote. Rec logs each
 * configure, activation, delivery and Echo call as a string in a shared static Vector, which the
 * tests check. load destroys the NCAP, loads blocks a, b and MessageQueueBlock, and clears the
 * log, so each test starts from the same state.
 */
package net.java.valnelio.jmdi.fblock;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import net.java.valnelio.common.exception.OpException;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.ValnelioId;
import net.java.valnelio.common.util.StartupInit;
import net.java.valnelio.common.util.SubscriberRegistry;
import net.java.valnelio.jmdi.service.CommFabric;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class NcapRuntimeTest {

    /** A block that records what happens to it. */
    public static class Rec extends FunctionBlock {
        /**
         * Static and shared by every Rec instance and every test; load clears it.
         */
        static Vector events = new Vector();

        /**
         * The base configure runs first, so getInstanceName already returns the configured name
         * when the entry is logged.
         */
        public void configure(ArgArray c) throws Exception {
            super.configure(c);
            events.add("configure " + getInstanceName());
        }

        public void goActive() throws OpException {
            super.goActive();
            // The state is read after super.goActive, so it shows the state the activation left;
            // the startup test expects 2.
            events.add("active " + getInstanceName() + " " + blockMajorState);
        }

        public void notifySubscriber(short subId, String topic, ArgArray in) {
            // Entry format is "<name> <subId> <topic> <payload>", for example "b 0 t1 {k=v}".
            events.add(getInstanceName() + " " + subId + " " + topic + " " + in);
        }

        /**
         * Echo logs the "result" entry and returns the input unchanged. Other operations go to the
         * base perform, which throws OpException for an unknown name.
         */
        public ArgArray perform(String op, ArgArray in) throws Exception {
            if ("Echo".equals(op)) {
                events.add(getInstanceName() + " Echo " + in.get("result"));
                return in;
            }
            return super.perform(op, in);
        }
    }

    /**
     * Takes name/topic pairs: ports("in", "t1", "other", "t2") gives {in={qual=t1},
     * other={qual=t2}}. An odd count throws ArrayIndexOutOfBoundsException at nameTopic[i + 1].
     */
    static ArgArray ports(String... nameTopic) {
        ArgArray ports = new ArgArray();
        for (int i = 0; i < nameTopic.length; i += 2) {
            ArgArray p = new ArgArray();
            p.put("qual", nameTopic[i + 1]);
            ports.put(nameTopic[i], p);
        }
        return ports;
    }

    static ArgArray block(Class cls, String name, ArgArray subs, ArgArray pubs) {
        ArgArray c = new ArgArray();
        c.put("class", cls.getName());
        c.put("name", name);
        c.put("FunctionBlock.subPorts", subs);
        c.put("FunctionBlock.pubPorts", pubs);
        return c;
    }

    /**
     * NCAPBlock.getNCAPBlock returns the one NCAP shared by all tests, so each test must reset it.
     */
    NCAPBlock ncap = NCAPBlock.getNCAPBlock();
    Rec a, b;
    MessageQueueBlock mq;

    @BeforeEach
    void load() throws Exception {
        // Destroying first drops blocks and subscriptions left by the previous test.
        ncap.destroy();
        Rec.events.clear();
        Vector conf = new Vector();
        conf.add(block(Rec.class, "a", ports("in", "t1", "other", "t2"), ports("out", "t1")));
        // b subscribes to "getting", the topic MessageQueueBlock's gettingMessages port publishes
        // on, and to "ncapAnnounce".
        conf.add(block(Rec.class, "b", ports("x", "t1", "gm", "getting", "ann", "ncapAnnounce"), ports()));
        conf.add(block(MessageQueueBlock.class, "MessageQueueBlock", ports(), ports("gettingMessages", "getting")));
        StartupInit.load(conf);
        a = (Rec)ncap.lookupObject("a");
        b = (Rec)ncap.lookupObject("b");
        mq = (MessageQueueBlock)ncap.lookupObject("MessageQueueBlock");
        // Cleared again so that the configure and active entries from startup do not count in the
        // tests.
        Rec.events.clear();
    }

    @Test
    void startupRegistryAndPorts() throws Exception {
        // Reloads with only a and b, to see the startup sequence from an empty log.
        ncap.destroy();
        Vector conf = new Vector();
        conf.add(block(Rec.class, "a", ports("in", "t1", "other", "t2"), ports("out", "t1")));
        conf.add(block(Rec.class, "b", ports("x", "t1"), ports()));
        StartupInit.load(conf);
        // Every block is configured, in configuration order, before any block goes active.
        assertEquals("[configure a, configure b, active a 2, active b 2]", Rec.events.toString());
        a = (Rec)ncap.lookupObject("a");
        assertEquals("a", a.getInstanceName());
        assertNull(ncap.lookupObject("nothing"));
        // Three objects: a, b and the NCAP itself, which is registered as "NCAP".
        assertEquals(3, ncap.getAllObjectsMap().size());
        assertTrue(ncap.getAllObjects().contains(a));
        assertEquals(ncap, ncap.lookupObject("NCAP"));
        Vector names = ncap.perform("GetNetworkVisibleServerObjects", new ArgArray()).getVector("result");
        assertTrue(names.contains("a") && names.contains("b"));
        assertEquals(new ValnelioId("valnelio://" + java.net.InetAddress.getLocalHost().getHostName() + "/"),
            ncap.getNCAPNetworkId());

        // a publication reaches exactly the ports subscribed to its topic
        Rec.events.clear();
        ArgArray v = new ArgArray();
        v.put("k", "v");
        // Topic t1 has two subscribers, a's own "in" port and b's "x" port. b receives it with sub
        // id 0, its first sub port.
        a.publish(a.getPubIDFromName("out"), v);
        assertEquals(2, Rec.events.size());
        assertTrue(Rec.events.contains("a " + a.getSubIDFromName("in") + " t1 {k=v}"));
        assertTrue(Rec.events.contains("b 0 t1 {k=v}"));
        // an unconfigured port is -1 and publishing on it does nothing
        assertEquals(-1, a.getPubIDFromName("none"));
        assertEquals(-1, a.getSubIDFromName("none"));
        // A pub id of -1 is ignored, so no delivery is logged.
        a.publish((short)-1, v);
        assertEquals(2, Rec.events.size());

        Vector ops = a.perform("GetEntityMetaData", new ArgArray()).getVector("operations");
        // Rec adds no listed operation; Echo is handled in perform but does not appear here.
        assertEquals("[GetEntityMetaData]", ops.toString());
        assertThrows(OpException.class, () -> a.perform("NoSuchOp", new ArgArray()));

        ncap.destroy();
        // After destroy only the NCAP remains, and the subscriber registry is empty.
        assertEquals(1, ncap.getAllObjectsMap().size());
        assertEquals(0, SubscriberRegistry.getSubscriberRegistry().getAllSubscriberPorts().size());
    }

    @Test
    void localClientMessages() throws Exception {
        // a result routed to a topic
        CommFabric.getCommFabric().sendMessage(CommFabric.createClientMessage(
            new ValnelioId("valnelio:/i/MessageQueueBlock"), "GetEntityMetaData", new ArgArray(),
            new ValnelioId("valnelio:/p/t2"), null));
        // The destination has no host, so the message is handled locally. Its result goes to topic
        // t2, which a's "other" port subscribes to.
        assertEquals(1, Rec.events.size());
        String ev = (String)Rec.events.get(0);
        assertTrue(ev.startsWith("a " + a.getSubIDFromName("other") + " t2 {operations=[") && ev.contains("ListAllMessages")
            && ev.contains("GetMessages") && ev.contains("GetEntityMetaData"), ev);
        // a result routed to the return op of a block; no object name means the NCAP
        Rec.events.clear();
        // The object name is empty, so the NCAP answers. The return address names block b and
        // return op "Echo", so b's perform receives the result.
        CommFabric.getCommFabric().sendMessage(CommFabric.createClientMessage(
            new ValnelioId("valnelio:/i"), "GetNetworkVisibleServerObjects", new ArgArray(),
            new ValnelioId("valnelio:/i/b"), "Echo"));
        assertEquals(1, Rec.events.size());
        assertTrue(((String)Rec.events.get(0)).startsWith("b Echo ["), Rec.events.toString());
    }

    @Test
    void remoteMessagesWaitInQueue() throws Exception {
        ArgArray payload = new ArgArray();
        payload.put("arg1", "x");
        CommFabric.getCommFabric().sendMessage(CommFabric.createClientMessage(
            new ValnelioId("valnelio://remote/i"), "GetMetaData", payload, null, null));
        CommFabric.getCommFabric().sendMessage(CommFabric.createClientMessage(
            new ValnelioId("valnelio://other/p/t1"), null, payload, null, null));
        assertTrue(Rec.events.isEmpty());

        // ListAllMessages leaves the queue unchanged; each entry is an ArgArray with Dest, OpId
        // and Value.
        Vector all = mq.perform("ListAllMessages", new ArgArray()).getVector("result");
        assertEquals(2, all.size());
        ArgArray msg = (ArgArray)all.get(0);
        assertEquals(new ValnelioId("valnelio://remote/i"), msg.get("Dest"));
        assertEquals(CommFabric.getOpId("GetMetaData"), (Short)msg.get("OpId"));
        assertEquals(payload, msg.get("Value"));

        ArgArray req = new ArgArray();
        Vector arg1 = new Vector();
        arg1.add("valnelio://remote/");
        req.put("arg1", arg1);
        Vector got = mq.perform("GetMessages", req).getVector("result");
        assertEquals("[b " + b.getSubIDFromName("gm") + " getting {Dest=valnelio://remote/}]", Rec.events.toString());
        assertEquals(1, got.size());
        assertEquals(msg, got.get(0));
        assertEquals(1, mq.perform("ListAllMessages", new ArgArray()).getVector("result").size());
    }

    @Test
    void announceNcap() throws Exception {
        ((BasicNCAPBlock)ncap).announceNCAP(null);
        assertEquals(1, Rec.events.size());
        String ev = (String)Rec.events.get(0);
        assertTrue(ev.startsWith("b " + b.getSubIDFromName("ann") + " ncapAnnounce {metaData="), ev);
        // The announcement carries metaData holding the NCAP's network id as url, plus hostname
        // and ip.
        assertTrue(ev.contains("url=" + ncap.getNCAPNetworkId()) && ev.contains("hostname=") && ev.contains("ip="), ev);
    }
}
