package net.java.valnelio.jmdi.fblock;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import net.java.valnelio.common.exception.OpException;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.StartupInit;
import net.java.valnelio.common.util.SubscriberRegistry;
import net.java.valnelio.jmdi.service.SubscriberCallback;
import net.java.valnelio.jmdi.service.SubscriberPort;
import net.java.valnelio.servlets.Start1451Servlet;

/**
 * Starts the NCAP of the shipped defaultConfig.xml as the server does, on a
 * fresh in-memory database whose tables come from etc/sql/valnelio.sql.
 */
public class TestNcap {

    private static int dbCount = 0;

    public static synchronized void start() throws Exception {
        Vector conf = Start1451Servlet.getXmlConfigFile("defaultConfig.xml");
        String url = "jdbc:hsqldb:mem:valnelioTest" + (++dbCount) + "_" + System.nanoTime();
        for (int i = 0; i < conf.size(); i++) {
            ArgArray c = (ArgArray)conf.get(i);
            if (DbConMgrBlock.class.getName().equals(c.getString("class")))
                c.put("DbConMgrBlock.url", url);
        }

        createTables(url);
        NCAPBlock.getNCAPBlock().destroy();
        StartupInit.load(conf);
    }

    /** Run each statement of the schema as DbSetupServlet does. */
    public static void createTables(String url) throws Exception {
        Connection con = DriverManager.getConnection(url, "SA", "");
        Statement stmt = con.createStatement();
        BufferedReader in = new BufferedReader(new FileReader("../etc/sql/valnelio.sql"));
        StringBuffer sql = new StringBuffer();
        for (String line; (line = in.readLine()) != null; ) {
            sql.append(line.trim()).append(' ');
            if (line.endsWith(";")) {
                ResultSet rs = stmt.executeQuery(sql.toString());
                rs.close();
                sql.setLength(0);
            }
        }
        in.close();
        stmt.close();
        con.close();
    }

    /** The block registered under a name. */
    public static Object get(String name) {
        return NCAPBlock.getNCAPBlock().lookupObject(name);
    }

    /** The first column of the first row of a query, null when none. */
    public static Object query(String sql) throws Exception {
        DbConMgrBlock db = (DbConMgrBlock)get("DbConMgr");
        Connection con = db.getConnection();
        try {
            ResultSet rs = con.createStatement().executeQuery(sql);
            Object val = rs.next() ? rs.getObject(1) : null;
            rs.close();
            return val;
        } finally {
            db.returnConnection(con);
        }
    }

    /** Collects a copy of every publication on a topic. */
    public static Vector listen(String topic) {
        final Vector got = new Vector();
        SubscriberRegistry.getSubscriberRegistry().register(new SubscriberPort(
            new SubscriberCallback() {
                public void notifySubscriber(short id, String t, ArgArray a) throws OpException {
                    got.addElement(new ArgArray(a));
                }
            }, (short)0, topic, "test"));
        return got;
    }

    /** An ArgArray of name, value, name, value, ... */
    public static ArgArray aa(Object... kv) {
        ArgArray a = new ArgArray();
        for (int i = 0; i < kv.length; i += 2)
            a.put(kv[i], kv[i + 1]);
        return a;
    }
}
