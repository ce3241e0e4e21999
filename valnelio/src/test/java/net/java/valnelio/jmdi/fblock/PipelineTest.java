/*
 * Runs measurements end to end through the blocks that TestNcap starts: before each test a user
 * "ann" and one probe owned by her are registered, then Records are published on the
 * "measurements" topic. Assertions read back the measdata rows, the MeasInfoBlock and
 * MetadataStoreBlock entries, the messages queued for the probe and what other topics received.
 * The fields uid, pid and probe are set by start() and shared by the helpers, which build
 * measurement URLs from probe.
 */
package net.java.valnelio.jmdi.fblock;

import static net.java.valnelio.jmdi.fblock.TestNcap.aa;
import static net.java.valnelio.jmdi.fblock.TestNcap.get;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import net.java.valnelio.common.meas.Measurement;
import net.java.valnelio.common.meas.collection.Record;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.Float64;
import net.java.valnelio.common.type.Location;
import net.java.valnelio.common.type.TimeRepresentation;
import net.java.valnelio.common.type.ValnelioId;
import net.java.valnelio.jmdi.service.CommFabric;
import net.java.valnelio.servlets.Start1451Servlet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Measurements published by a probe of a registered user, through the shipped configuration. */
public class PipelineTest {

    /**
     * Database ids of the user ann and of her probe, set anew before each test.
     */
    long uid, pid;
    /** the probe's URL without the trailing '/' */
    String probe;
    MeasInfoBlock measInfo;
    MetadataStoreBlock metadata;

    @BeforeEach
    void start() throws Exception {
        TestNcap.start();
        UserBlock users = (UserBlock)get("User");
        users.addUser("ann", "pw", new ArgArray());
        uid = users.getUserId("ann");
        probe = "valnelio://" + users.getUserRegCode(uid) + "@probe1";
        // getProbeNameFromUrl turns the URL into its identity-and-authority form, which becomes
        // the probe's name, stored with the user as parent.
        pid = ((ProbeBlock)get("ProbeBlock")).insert(uid, ProbeBlock.getProbeNameFromUrl(probe));
        measInfo = (MeasInfoBlock)get("MeasInfoBlock");
        metadata = (MetadataStoreBlock)get("MetadataStoreBlock");
    }

    /**
     * Builds a measurement of channel 1 of the given sensor; a null value leaves "value" out, as
     * in the metadata replies below, and the description defaults to the sensor name so tests can
     * tell a changed description.
     */
    Measurement meas(String sensor, String mid, String value) {
        Measurement m = new Measurement();
        m.put("id", new ValnelioId(probe + "/m/" + sensor + "?ch=1"));
        m.put("mid", mid);
        if (value != null)
            m.put("value", Float64.getInstance(value));
        m.put("timestamp", new TimeRepresentation(1700000000000L));
        m.put("description", sensor);
        return m;
    }

    /**
     * The error code 1 and its errorInfo are expected to add an "Err-1" channel whose value is the
     * code and whose enumDesc is the errorInfo.
     */
    Measurement humWithError() {
        Measurement hum = meas("hum", "org:2:1700000000", "48.5");
        hum.put("error", new Integer(1));
        hum.put("errorInfo", "0=ok 1=wet");
        return hum;
    }

    /**
     * All measurements go into one Record, under the keys m0, m1 and so on.
     */
    static void publish(String topic, Measurement[] ms) {
        Record r = new Record();
        for (int i = 0; i < ms.length; i++)
            r.put("m" + i, ms[i]);
        CommFabric.getCommFabric().publish(topic, r);
    }

    /**
     * count(*) comes back as some Number, so it is read through longValue.
     */
    static long count(String where) throws Exception {
        return ((Number)TestNcap.query("select count(*) from measdata where " + where)).longValue();
    }

    /**
     * Asks the queue for the messages of one URL; the test at metadataStore shows that a second
     * fetch returns nothing, so fetching empties that URL's queue.
     */
    static Vector messagesFor(String url) throws Exception {
        Vector arg1 = new Vector(Arrays.asList(new String[] {url}));
        return (Vector)((MessageQueueBlock)get("MessageQueueBlock")).perform("GetMessages", aa("arg1", arg1)).get("result");
    }

    static Vector vector(Object o) {
        Vector v = new Vector();
        v.add(o);
        return v;
    }

    @Test
    void measurementsAreStored() throws Exception {
        // Taken before publishing so that the Records that reach "measMeta" are collected.
        Vector stored = TestNcap.listen("measMeta");
        publish("measurements", new Measurement[] {meas("temp", "org:1:1700000000", "21.5"), humWithError()});

        ArgArray channels = measInfo.getAllByParent(pid);
        // Three channels: temp, hum and the Err-1 channel derived from hum's error.
        assertEquals(3, channels.size());
        long errMid = measInfo.getIdByName(probe + "/m/hum?ch=Err-1");
        assertEquals(errMid, channels.getLong(probe + "/m/hum?ch=Err-1"));
        for (Enumeration e = channels.elements(); e.hasMoreElements();)
            assertEquals(1, count("mid = " + e.nextElement()));
        // The error channel's row holds the error code 1 as its value.
        assertEquals(1, count("mid = " + errMid + " and value = 1"));
        assertEquals(1, count("mid = " + channels.getLong(probe + "/m/temp?ch=1") + " and value = 21.5"));
        // Metadata is named by the user prefixed to the measurement's mid, and also by a base name
        // that drops the mid's last ':' part.
        assertTrue(metadata.getIdByName("ann-org:1:1700000000") >= 0);
        assertTrue(metadata.getIdByName("ann-org:1") >= 0);

        // Two Records are expected: the probe's and the Err- Record; every measurement in them
        // must carry middb and metaId.
        assertEquals(2, stored.size());
        for (int i = 0; i < stored.size(); i++)
            for (Enumeration e = ((ArgArray)stored.get(i)).elements(); e.hasMoreElements();) {
                ArgArray m = (ArgArray)e.nextElement();
                assertTrue(m.containsKey("middb") && m.containsKey("metaId"), m.toString());
            }

        // a probe nobody registered
        Measurement stray = meas("t", "x:1:1", "3");
        stray.put("id", new ValnelioId("valnelio://nobody@probe9/m/t?ch=1"));
        publish("measurements", new Measurement[] {stray});
        // A probe with no registered owner still gets a measurement entry, with parent -1, and its
        // row is stored.
        long strayMid = measInfo.getIdByName("valnelio://nobody@probe9/m/t?ch=1");
        assertEquals(-1, measInfo.getParentId(strayMid));
        assertEquals(1, count("mid = " + strayMid));
    }

    @Test
    void metadataStore() throws Exception {
        publish("measurements", new Measurement[] {meas("temp", "org:1:1700000000", "21.5")});
        MessageQueueBlock mq = (MessageQueueBlock)get("MessageQueueBlock");
        CommFabric.getCommFabric().publish("gettingMessages", aa("Dest", new ValnelioId("valnelio://elsewhere/")));
        assertEquals(0, ((Vector)mq.perform("ListAllMessages", new ArgArray()).get("result")).size());
        Vector msgs = messagesFor("valnelio://probe1/");
        assertEquals(1, msgs.size());
        ArgArray msg = (ArgArray)msgs.get(0);
        assertEquals("GetMetaData", msg.getString(CommFabric.OPNAME));
        assertEquals(vector("org:1:1700000000"), msg.getArgArray(CommFabric.VALUE).get("arg1"));
        assertEquals("metadata", ((ValnelioId)msg.get(CommFabric.RETDEST)).getObjectName());
        assertEquals(0, messagesFor("valnelio://probe1/").size());

        // full metadata as a reply ends the requests
        String tempUrl = probe + "/m/temp?ch=1";
        long tempMid = measInfo.getIdByName(tempUrl);
        Measurement full = meas("temp", "org:1:1700000000", null);
        full.put("description", "Air temperature");
        // A reply through retOp with a full description stores it; a later value of the same mid
        // then queues no new request.
        metadata.perform("retOp", aa("result", vector(full)));
        assertEquals("Air temperature", metadata.getMetaData(tempMid).getString("description"));
        publish("measurements", new Measurement[] {meas("temp", "org:1:1700000000", "22")});
        assertEquals(0, messagesFor("valnelio://probe1/").size());

        // ... or published on the metadata topic
        publish("measurements", new Measurement[] {meas("hum", "org:2:1700000000", "40")});
        Measurement hum = meas("hum", "org:2:1700000000", null);
        hum.put("description", "Humidity");
        // Publishing on the "metadata" topic stores the description as the retOp reply did.
        CommFabric.getCommFabric().publish("metadata", aa("result", vector(hum)));
        long humMid = measInfo.getIdByName(probe + "/m/hum?ch=1");
        assertEquals("Humidity", metadata.getMetaData(humMid).getString("description"));

        // ServerDataInterface
        ServerDataInterface sd = metadata;
        // Unknown URLs give -1 and an unknown mid gives null, as the interface states.
        assertEquals(tempMid, sd.getMeasDbid(tempUrl));
        assertEquals(-1, sd.getMeasDbid("valnelio://nowhere/m/x?ch=1"));
        assertEquals(tempUrl, sd.getMeasId(tempMid));
        assertEquals(metadata.getMetaData(tempMid), sd.getMeasMetadata(tempMid));
        assertNull(sd.getMeasMetadata(999));

        // storeMetaData keeps one row per measurement URL, the latest under the plain name
        String newUrl = probe + "/m/wind?ch=1";
        ArgArray ids = metadata.storeMetaData(newUrl, meas("wind", "org:3:1", "4"));
        long first = ids.getLong(MetadataStoreBlock.METADATAID);
        assertEquals(measInfo.getIdByName(newUrl), ids.getLong(MetadataStoreBlock.MID));
        // Only "mid" and "description" are kept: value, id and timestamp are not part of the
        // stored metadata.
        assertEquals(aa("mid", "org:3:1", "description", "wind"), metadata.getArgArray(first));
        // A changed value alone keeps the same metadata row; a changed description makes a new
        // row, moves the plain URL name to it, and leaves the old row under a name that starts
        // with the URL.
        assertEquals(first, metadata.storeMetaData(newUrl, meas("wind", "org:3:1", "5")).getLong(MetadataStoreBlock.METADATAID));
        Measurement changed = meas("wind", "org:3:1", "5");
        changed.put("description", "Wind speed");
        long second = metadata.storeMetaData(newUrl, changed).getLong(MetadataStoreBlock.METADATAID);
        assertEquals(second, metadata.getIdByName(newUrl));
        assertTrue(metadata.getNameById(first).startsWith(newUrl) && first != second);
        // storeMetaData must throw when the URL's probe is not registered.
        try {
            metadata.storeMetaData("valnelio://x@noprobe/m/t?ch=1", changed);
            fail("stored for an unknown probe");
        } catch (Exception e) {
        }

        // full metadata of an older ID leaves the base entry with the newer one
        publish("measurements", new Measurement[] {meas("rain", "org:4:100", "1")});
        Measurement newer = meas("rain", "org:4:200", null);
        newer.put("description", "Rain new");
        metadata.updateMetadata(newer, false);
        Measurement older = meas("rain", "org:4:100", null);
        older.put("description", "Rain old");
        metadata.updateMetadata(older, false);
        assertEquals("Rain new", metadata.getAttr(metadata.getIdByName("ann-org:4"), "description"));
    }

    @Test
    void errorChannels() throws Exception {
        // Both listeners are set before publishing so that the Err- Records and their metadata are
        // caught.
        Vector mdPub = TestNcap.listen("metadata");
        Vector measPub = TestNcap.listen("measurements");
        Measurement hum = humWithError();
        hum.put("description", "Humidity");
        publish("measurements", new Measurement[] {hum});

        // the Err- record is published while the probe's record is being handled
        assertEquals(2, measPub.size());
        // The Err- measurement takes its key and channel from the source's channel "1", prefixes
        // the mid with "Err-", keeps the source's timestamp and carries the error code as value.
        ArgArray err = ((ArgArray)measPub.get(0)).getArgArray("Err-1");
        assertEquals(new Integer(1), err.get("value"));
        assertEquals(new ValnelioId(probe + "/m/hum?ch=Err-1"), err.get("id"));
        assertEquals("Err-org:2:1700000000", err.get("mid"));
        assertEquals(hum.get("timestamp"), err.get("timestamp"));
        // The Err- metadata is derived from the source: "Error of " plus its description, type
        // Enum, and the errorInfo as enumDesc.
        ArgArray errMd = (ArgArray)((ArgArray)mdPub.get(0)).getVector("result").get(0);
        assertEquals("Error of Humidity", errMd.getString("description"));
        assertEquals("Enum", errMd.getString("dataType"));
        assertEquals("0=ok 1=wet", errMd.getString("enumDesc"));

        // the request for the source's metadata leaves when the source collects its messages
        Vector msgs = messagesFor("valnelio://probe1/");
        ArgArray req = null;
        // The probe's queue may hold several requests, so the one replying to "errMetadataSource"
        // is picked out.
        for (int i = 0; i < msgs.size(); i++)
            if ("errMetadataSource".equals(((ValnelioId)((ArgArray)msgs.get(i)).get(CommFabric.RETDEST)).getObjectName()))
                req = (ArgArray)msgs.get(i);
        assertEquals(vector("org:2:1700000000"), req.getArgArray(CommFabric.VALUE).get("arg1"));

        // the source's answer: only sections with errorInfo give Err- metadata
        mdPub.clear();
        Vector answer = vector(meas("temp", "org:1:1700000000", null));
        Measurement humMd = humWithError();
        humMd.put("description", "Relative humidity");
        answer.add(humMd);
        CommFabric.getCommFabric().publish("errMetadataSource", aa("result", answer));
        // The temp section has no errorInfo, so only hum yields Err- metadata, now with the new
        // description.
        assertEquals(1, ((ArgArray)mdPub.get(0)).getVector("result").size());
        long errMid = measInfo.getIdByName(probe + "/m/hum?ch=Err-1");
        assertEquals("Error of Relative humidity", metadata.getMetaData(errMid).getString("description"));
    }

    @Test
    void measInfo() throws Exception {
        publish("measurements", new Measurement[] {meas("temp", "org:1:1", "1"), meas("hum", "org:2:1", "2")});
        String tempUrl = probe + "/m/temp?ch=1";
        String humUrl = probe + "/m/hum?ch=1";
        long tempMid = measInfo.getIdByName(tempUrl);
        long humMid = measInfo.getIdByName(humUrl);
        // Without a probe configuration the display name is authority:sensor:channel, for a URL or
        // for a mid; an unknown URL gives "invalid mid".
        assertEquals("probe1:temp:1", measInfo.getMeasDisplayName(tempUrl));
        assertEquals("probe1:hum:1", measInfo.getMeasDisplayName(humMid));
        assertEquals("invalid mid", measInfo.getMeasDisplayName("valnelio://none/m/x?ch=1"));
        // Channel entries match by timName and by timChName or tblockChName; a matching entry's
        // displayName follows the given prefix, and a sensor without an entry ends in "unknown".
        ArgArray pt = aa("channelList", new Vector(Arrays.asList(new ArgArray[] {
            aa("timName", "temp", "timChName", "1", "displayName", "Air"),
            aa("timName", "hum", "tblockChName", "1", "displayName", "Humidity")})));
        assertEquals("p:Air", measInfo.getMeasDisplayName("p", tempUrl, pt));
        assertEquals("p:Humidity", measInfo.getMeasDisplayName("p", humUrl, pt));
        assertEquals("p:x:unknown", measInfo.getMeasDisplayName("p", probe + "/m/x", pt));
        assertEquals(aa("probe1:temp:1", tempMid, "probe1:hum:1", humMid), measInfo.getAllByParentShortName(pid));
        // The keys must come in alphabetical order, hum before temp.
        assertEquals(Arrays.asList(new String[] {"probe1:hum:1", "probe1:temp:1"}),
            new Vector(measInfo.getMeasList(pid).keySet()));

        // the owner's orgGroup, else the owner's name, goes to the probe and the measurement once
        assertEquals("ann", measInfo.getAttr(tempMid, "orgGroup"));
        assertNull(measInfo.updateOrgGroup(tempMid));
        UserBlock users = (UserBlock)get("User");
        ProbeBlock probes = (ProbeBlock)get("ProbeBlock");
        users.setAttr(uid, "orgGroup", "lab");
        long pid2 = probes.insert(uid, "valnelio://rc@probe2/");
        long mid2 = measInfo.insert(pid2, "valnelio://rc@probe2/m/t?ch=1");
        assertNull(measInfo.getAttr(mid2, "orgGroup"));
        assertEquals("lab", measInfo.updateOrgGroup(mid2));
        assertEquals("lab", measInfo.getAttr(mid2, "orgGroup"));
        assertEquals("lab", probes.getAttr(pid2, "orgGroup"));

        // a second URL with the same display name goes too
        measInfo.insert(pid, "valnelio://other@probe1/m/temp?ch=1");
        measInfo.deleteAllByProbe(pid);
        assertEquals(0, measInfo.getAllByParent(pid).size());
        assertEquals(0, count("mid = " + tempMid + " or mid = " + humMid));
    }

    @Test
    void measStore() throws Exception {
        Measurement temp = meas("temp", "org:1:1", "21.5");
        Location loc = Location.getInstance();
        loc.setLatitude("46.5");
        loc.setLongitude("6.25");
        temp.put("location", loc);
        publish("measurements", new Measurement[] {temp, meas("hum", "org:2:1", "2")});
        MeasStoreBlock store = (MeasStoreBlock)get("MeasStoreBlock");
        long tempMid = measInfo.getIdByName(probe + "/m/temp?ch=1");
        // The location's latitude and longitude land in the lat and lon columns.
        assertEquals(1, count("mid = " + tempMid + " and lat = 46.5 and lon = 6.25"));
        // The named query returns rows, the first being the count of rows over the probe's
        // measurements: temp and hum.
        assertEquals(2L, ((Number)store.getMeas("getCount byPid", aa("pid", new Long(pid))).get(0)).longValue());

        // without "id" a measurement is skipped; missing values get their defaults
        Measurement noId = new Measurement();
        noId.put("middb", new Long(99));
        Measurement bare = new Measurement();
        bare.put("id", new ValnelioId(probe + "/m/bare?ch=1"));
        bare.put("middb", new Long(98));
        // Sent straight to "measMeta" with middb set: the one without "id" stores nothing, and the
        // bare one is stored with metaid -1, value 0, lat and lon 0 and a time within the last
        // minute.
        publish("measMeta", new Measurement[] {noId, bare});
        assertEquals(0, count("mid = 99"));
        assertEquals(1, count("mid = 98 and metaid = -1 and value = 0 and lat = 0 and lon = 0"
            + " and time > localtimestamp - interval '1' minute"));

        // parameters looked up by name in another block; a missing one gets its default
        Vector conf = Start1451Servlet.getXmlConfigFile("defaultConfig.xml");
        ArgArray c = null;
        for (int i = 0; i < conf.size(); i++)
            if ("MeasStoreBlock".equals(((ArgArray)conf.get(i)).getString("name")))
                c = (ArgArray)conf.get(i);
        c.remove("FunctionBlock.subPorts");
        // The first two parameters are replaced: "id" is resolved through MeasInfoBlock and
        // "metaName" to a database id through MetadataStoreBlock.
        c.getVector("MeasStoreBlock.parameterList").set(0,
            aa("name", "id", "op", "lookup", "lookupBlock", "MeasInfoBlock"));
        c.getVector("MeasStoreBlock.parameterList").set(1,
            aa("name", "metaName", "type", "dbId", "op", "lookup", "lookupBlock", "MetadataStoreBlock"));
        MeasStoreBlock lookup = new MeasStoreBlock();
        lookup.configure(c);
        Record r = new Record();
        r.put("t", meas("temp", "org:1:1", "3"));
        // The measurement has no middb, so the new row for tempMid shows the id was resolved by
        // lookup.
        lookup.notifySubscriber((short)0, "measMeta", r);
        assertEquals(2, count("mid = " + tempMid));

        // Deleting temp removes its rows, so the probe's count drops from 2 to 1.
        store.delete(tempMid);
        assertEquals(0, count("mid = " + tempMid));
        assertEquals(1L, ((Number)store.getMeas("getCount byPid", aa("pid", new Long(pid))).get(0)).longValue());
    }
}
