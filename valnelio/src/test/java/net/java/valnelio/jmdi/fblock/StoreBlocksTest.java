/*
 * Exercises the store blocks that TestNcap starts from the shipped configuration, each test on a
 * new in-memory database. A GenericStoreBlock row has an id, a parent id, a unique name and string
 * attributes. The tests walk through inserting, looking up, querying by attribute, calling through
 * perform, renaming, reparenting and deleting rows. Other tests cover ArgArray payloads stored per
 * row, the events GaasPubBlock publishes on "probeConfigUpdate", user passwords and registration
 * codes, the log table fed by the logger, and the federation row the NCAP writes when it announces
 * itself.
 */
package net.java.valnelio.jmdi.fblock;

import static net.java.valnelio.jmdi.fblock.TestNcap.aa;
import static net.java.valnelio.jmdi.fblock.TestNcap.get;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Vector;
import java.util.stream.IntStream;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.ArgXmlConverter;
import net.java.valnelio.common.util.GenericArgArrayStore;
import net.java.valnelio.common.util.Log;
import net.java.valnelio.common.util.StartupInit;
import net.java.valnelio.servlets.Start1451Servlet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The store blocks of the shipped configuration on their tables. */
public class StoreBlocksTest {

    /**
     * TestNcap.start builds a new uniquely named database each time, so no rows carry over between
     * tests.
     */
    @BeforeEach
    void start() throws Exception {
        TestNcap.start();
    }

    @Test
    void genericStore() throws Exception {
        GenericStoreBlock users = (GenericStoreBlock)get("User");
        GenericStoreBlock probes = (GenericStoreBlock)get("ProbeBlock");
        // Users are inserted under parent id 0. Each insert returns the new row's id.
        long u1 = users.insert(0, "u1");
        long u2 = users.insert(0, "u2");
        assertTrue(u1 >= 0 && u2 >= 0 && u1 != u2);
        // A duplicate name is refused with -1 rather than an exception.
        assertEquals(-1, users.insert(0, "u1"));
        // A probe's parent id is the id of its user.
        long p1 = probes.insert(u1, "p1");
        long p2 = probes.insert(u1, "p2");
        long p3 = probes.insert(u2, "p3");
        assertEquals(p2, probes.getIdByName("p2"));
        assertEquals("p1", probes.getNameById(p1));
        // Lookups that miss return -1 for an id and null for a name.
        assertEquals(-1, probes.getIdByName("none"));
        assertNull(probes.getNameById(999));
        assertEquals(u1, probes.getParentId(p1));
        assertEquals(-1, probes.getParentId(999));

        // This attribute sits on user u2, which is p3's parent. getAllByParentAttr below selects
        // probes by their parent's attribute, so only p3 matches.
        users.setAttr(u2, "orgGroup", "lab");
        probes.setAttr(p1, "color", "red");
        // A second set overwrites the first, leaving p1 "blue".
        probes.setAttr(p1, "color", "blue");
        probes.setAttr(p2, "color", "blue");
        // Setting null stores nothing, so reading it back gives null.
        probes.setAttr(p3, "color", null);
        assertEquals("blue", probes.getAttr(p1, "color"));
        assertNull(probes.getAttr(p3, "color"));
        // getAll and its variants map each name to its id.
        assertEquals(aa("p1", p1, "p2", p2, "p3", p3), probes.getAll());
        assertEquals(aa("p1", p1, "p2", p2), probes.getAllByParent(u1));
        assertEquals(aa("p1", p1, "p2", p2), probes.getAllByAttr("color", "blue"));
        assertEquals(aa("p3", p3), probes.getAllByParentAttr("orgGroup", "lab"));
        // Compared as sets because only the ids count, not their order.
        assertEquals(new HashSet(aa("a", p1, "b", p2).values()),
            new HashSet(probes.getIdsByAttr("color", "blue")));
        assertEquals(3, probes.getAllCount());

        // perform takes an operation name and returns a "result" vector whose first element is
        // what the direct call returns.
        assertEquals(probes.getAll(), ((Vector)probes.perform("GetAll", new ArgArray()).get("result")).get(0));
        // GetAllAttrs takes the row id as a string inside a vector under "arg1".
        Vector arg1 = new Vector();
        arg1.add("" + p1);
        assertEquals(aa("color", "blue"),
            ((Vector)probes.perform("GetAllAttrs", aa("arg1", arg1)).get("result")).get(0));

        // Non-string values are stored as text, so Long 2 reads back as "2".
        probes.setAllAttrs(p1, aa("a", "1", "b", new Long(2)));
        assertEquals(aa("a", "1", "b", "2"), probes.getAllAttrs(p1));
        probes.deleteAttr(p1, "a");
        assertEquals(aa("b", "2"), probes.getAllAttrs(p1));
        probes.deleteAllAttrs(p1);
        assertEquals(0, probes.getAllAttrs(p1).size());

        // Renaming keeps the id.
        probes.rename(p1, "p1b");
        assertEquals(p1, probes.getIdByName("p1b"));
        probes.setParentId(p1, u2);
        assertEquals(aa("p1b", p1, "p3", p3), probes.getAllByParent(u2));
        // Moves every child of u2 (p1b and p3) to u1, which still holds p2, giving three.
        probes.setParentIdByParentId(u2, u1);
        assertEquals(3, probes.getAllByParent(u1).size());
        assertEquals(0, probes.getAllByParent(u2).size());
        // Deleting a row also drops its attributes.
        probes.delete(p2);
        assertNull(probes.getNameById(p2));
        assertNull(probes.getAttr(p2, "color"));
        assertEquals(2, probes.getAllCount());
    }

    @Test
    void argArrayStore() throws Exception {
        GenericArgArrayStoreBlock store = (GenericArgArrayStoreBlock)get("Federation");
        long id = store.insert(0, "one");
        long id2 = store.insert(0, "two");
        // A new row has no ArgArray until one is set.
        assertNull(store.getArgArray(id));
        Vector v = new Vector();
        v.add(new Long(7));
        ArgArray arr = aa("n", new Integer(5), "s", "text", "v", v);
        store.setArgArray(id, arr);
        assertEquals(arr, store.getArgArray(id));
        // The block's underlying store finds the same ArgArray by row name.
        assertEquals(arr, ((GenericArgArrayStore)store.gs).getObjectByName("one"));

        // An ArgArray can also be set as XML text. It reads back as the same text or decoded.
        String xml = new String(ArgXmlConverter.encodeToXml(aa("k", "v")));
        store.setArgArray(id2, xml);
        assertEquals(xml, store.getArgArrayString(id2));
        assertEquals(aa("k", "v"), store.getArgArray(id2));
    }

    @Test
    void gaasPub() throws Exception {
        // Subscribes before any change so that every publication is captured in order.
        Vector got = TestNcap.listen("probeConfigUpdate");
        GaasPubBlock pc = (GaasPubBlock)get("ProbeConfig");
        long a = pc.insert(1, "a");
        long b = pc.insert(1, "b");
        pc.setArgArray(a, aa("k", "v"));
        pc.setAttr(a, "x", "1");
        pc.setAllAttrs(a, aa("y", "2"));
        pc.rename(a, "a2");
        pc.setParentId(a, 2);
        pc.setParentIdByParentId(2, 3);
        pc.delete(b);
        // Each of the nine calls publishes once: the two inserts publish "insert", the six changes
        // publish "update", and the delete publishes "delete". Index 2 is setArgArray, 3 is
        // setAttr (carrying only the changed attribute), 5 is rename, 7 is setParentIdByParentId
        // and 8 is the delete.
        String[] cmds = {"insert", "insert", "update", "update", "update", "update", "update", "update", "delete"};
        assertEquals(cmds.length, got.size());
        for (int i = 0; i < cmds.length; i++)
            assertEquals(cmds[i], ((ArgArray)got.get(i)).getString(GaasPubBlock.CmdParm));
        assertEquals(aa("k", "v"), ((ArgArray)got.get(2)).get(GaasPubBlock.ArrayParm));
        assertEquals(aa("x", "1"), ((ArgArray)got.get(3)).get(GaasPubBlock.AttrParm));
        assertEquals("a2", ((ArgArray)got.get(5)).getString(GaasPubBlock.NameParm));
        assertEquals(3, ((ArgArray)got.get(7)).getLong(GaasPubBlock.ParentParm));
        assertEquals(b, ((ArgArray)got.get(8)).getLong(GaasPubBlock.DbIdParm));

        // a block started on a store with rows announces each row once
        pc.insert(3, "c");
        got.clear();
        // Reloads only the ProbeConfig entry. The i-- after each removal keeps the loop from
        // skipping the entry that moves into the freed slot.
        Vector conf = Start1451Servlet.getXmlConfigFile("defaultConfig.xml");
        for (int i = 0; i < conf.size(); i++)
            if (!"ProbeConfig".equals(((ArgArray)conf.get(i)).getString("name")))
                conf.remove(i--);
        StartupInit.load(conf);
        ((GaasPubBlock)get("ProbeConfig")).goActive();
        assertEquals(2, got.size());
        for (int i = 0; i < got.size(); i++)
            assertEquals("init", ((ArgArray)got.get(i)).getString(GaasPubBlock.CmdParm));
    }

    @Test
    void users() throws Exception {
        UserBlock users = (UserBlock)get("User");
        // Ann is made an admin by putting her in the admin security group; bob gets no attributes.
        users.addUser("ann", "pw", aa(UserBlock.SECURITY_GROUP, UserBlock.ADMIN_ROLE));
        users.addUser("bob", "pw2", new ArgArray());
        // Adding an existing user name throws IllegalArgumentException.
        try {
            users.addUser("ann", "x", new ArgArray());
            fail("existing user added");
        } catch (IllegalArgumentException e) {
        }
        long ann = users.getUserId("ann");
        long bob = users.getUserId("bob");
        assertEquals(-1, users.getUserId("zed"));
        assertEquals("bob", users.getUserName(bob));
        assertTrue(users.isUserAdmin(ann));
        assertFalse(users.isUserAdmin(bob));
        assertEquals(aa("ann", ann, "bob", bob), users.getAllMap());

        // The password changes only when the old one matches.
        assertFalse(users.setUserPassword(ann, "wrong", "new"));
        assertTrue(users.setUserPassword(ann, "pw", "new"));
        // The stored attribute is the hash of the new password.
        assertEquals(users.passwordHash("new"), users.getAttr(ann, UserBlock.PASSWORD_ATTR));
        String hash = users.passwordHash("pw");
        // Twenty thousand parallel calls must all match one hash, so concurrent hashing must not
        // disturb its result.
        assertTrue(IntStream.range(0, 20000).parallel().allMatch(i -> hash.equals(users.passwordHash("pw"))));

        // The code is zero-padded into four groups of five digits joined by '*': 42 gives
        // 00000*00000*00000*00042.
        assertEquals("00000*00000*00000*00042", users.regCodeToUserDisplay(42));
        String rc = users.getUserRegCode(bob);
        // The attribute holds the code as a number; getUserRegCode returns its display form.
        assertEquals(users.regCodeToUserDisplay(Long.parseLong(users.getAttr(bob, UserBlock.REG_CODE_ATTR))), rc);
        // The registration code placed before '@' in a probe URL leads back to its user; a URL
        // without one gives -1.
        assertEquals(bob, users.getUserIdFromProbeName("valnelio://" + rc + "@probe1/"));
        assertEquals(-1, users.getUserIdFromProbeName("valnelio://probe1/"));
    }

    @Test
    void logJdbcHandler() throws Exception {
        Log log = Log.getLogger("StoreBlocksTest");
        int level = Log.getGlobal().getLevel();
        // With the global level at 3, the level-2 message is stored and the level-3 one is not.
        // The finally block restores the level so other tests are unaffected.
        Log.getGlobal().setLevel(3);
        try {
            log.log(2, "stored message");
            log.log(3, "dropped message");
        } finally {
            Log.getGlobal().setLevel(level);
        }
        // The stored row also keeps the message's level.
        assertEquals(2, TestNcap.query("select level from log where msg = 'stored message'"));
        assertEquals(0L, ((Number)TestNcap.query("select count(*) from log where msg = 'dropped message'")).longValue());
    }

    @Test
    void federation() throws Exception {
        BasicNCAPBlock ncap = (BasicNCAPBlock)NCAPBlock.getNCAPBlock();
        FederationBlock fed = (FederationBlock)get("Federation");
        // Announcing writes a federation row named by the NCAP's network id URL, with URL, IP and
        // host name attributes.
        ncap.announceNCAP(null);
        String url = ncap.getNCAPNetworkId().toString();
        long id = fed.getIdByName(url);
        assertEquals(1, fed.getAllCount());
        ArgArray attrs = fed.getAllAttrs(id);
        assertEquals(url, attrs.getString(FederationBlock.URL));
        assertNotNull(attrs.getString(FederationBlock.IP));
        assertNotNull(attrs.getString(FederationBlock.HOSTNAME));

        // After the IP is altered, a second announce updates the same row instead of adding one,
        // and restores the IP.
        fed.setAttr(id, FederationBlock.IP, "changed");
        ncap.announceNCAP(null);
        assertEquals(1, fed.getAllCount());
        assertEquals(attrs.getString(FederationBlock.IP), fed.getAttr(id, FederationBlock.IP));
    }
}
