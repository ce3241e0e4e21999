/*
 * Checks how ReportDbBlock builds one prepared statement out of named query pieces. The first test
 * runs the shipped ReportDb block on a fresh in-memory database started by TestNcap, and checks
 * that the order of the query ids, a duplicate id or an unknown id does not change the rows
 * returned. The second test configures a block by hand. The assembled helper hands it proxy JDBC
 * objects that record the generated SQL and each bound parameter. This shows how the select, from,
 * where, order and parms pieces merge, and how a per-database-type entry replaces a piece.
 */
package net.java.valnelio.jmdi.fblock;

import static net.java.valnelio.jmdi.fblock.TestNcap.aa;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

public class ReportDbBlockTest {

    /** CsvExportServlet's path: request parameter names as qids, text values, shipped queries. */
    @Test
    void csvOfOneMeasurementWhateverTheOrder() throws Exception {
        TestNcap.start();
        DbConMgrBlock db = (DbConMgrBlock)TestNcap.get("DbConMgr");
        ReportDbAccess rep = (ReportDbAccess)TestNcap.get("ReportDb");
        Connection con = db.getConnection();
        // Two measurements under parent 1, so the filter on mid must keep id 5's rows and drop id
        // 6's.
        con.createStatement().executeUpdate("insert into meas (id, pid, name) values (5, 1, 'm5'), (6, 1, 'm6')");
        // Id 5's samples are inserted out of time order, so the expected result also checks that
        // rows come back sorted by time.
        con.createStatement().executeUpdate("insert into measdata (mid, time, value) values "
            + "(5, TIMESTAMP '2020-01-01 00:00:02', 2.0), (6, TIMESTAMP '2020-01-01 00:00:00', 9.0), "
            + "(5, TIMESTAMP '2020-01-01 00:00:01', 1.0)");
        // Each string names the same queries in a different order, with an id "x" that names no
        // query and a repeated "csv"; all three must give the same rows.
        for (String qids : new String[] {"csv mid", "mid x csv", "csv mid csv"}) {
            // The parameters are shaped like a request. "mid" supplies the bound value 5, "csv" is
            // present with an empty value, and "x" is never used.
            PreparedStatement ps = rep.getMapData(qids, aa("mid", "5", "csv", "", "x", "1"),
                con, db.getDatabaseTypeName());
            ResultSet rs = ps.executeQuery();
            Vector rows = new Vector();
            while (rs.next())
                rows.add(rs.getString(1) + " " + rs.getTimestamp(2).getTime() % 10000 + " " + rs.getDouble(3));
            ps.close();
            assertEquals(Arrays.asList("m5 1000 1.0", "m5 2000 2.0"), rows, qids);
        }
        db.returnConnection(con);
    }

    /** Runs getMapData on a connection that only records the SQL and the parameters set. */
    static Vector assembled(ReportDbBlock blk, String qids, String dbType) throws Exception {
        // Shared log: a prepareStatement call adds its SQL, and each setObject call adds
        // "index=value".
        final Vector got = new Vector();
        final ClassLoader cl = ReportDbBlockTest.class.getClassLoader();
        final InvocationHandler stmt = new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                if (m.getName().equals("setObject"))
                    got.add(args[0] + "=" + args[1]);
                return null;
            }
        };
        // Every call on the fake connection is logged as its name and first argument, and returns
        // a statement proxy. Statement calls other than setObject are not logged and return null.
        Connection con = (Connection)Proxy.newProxyInstance(cl, new Class[] {Connection.class},
            new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] args) {
                    got.add(m.getName() + " " + args[0]);
                    return Proxy.newProxyInstance(cl, new Class[] {PreparedStatement.class}, stmt);
                }
            });
        // Each parameter value is its name in upper case, so "3=W" shows that the third
        // placeholder was bound from "w".
        blk.getMapData(qids, aa("k", "K", "v", "V", "w", "W"), con, dbType);
        return got;
    }

    @Test
    void piecesByRoleAndDbType() throws Exception {
        ReportDbBlock blk = new ReportDbBlock();
        // Query c has no select or from of its own. "c.Db2" is an entry for database type Db2.
        blk.configure(aa("ReportDbBlock.queries", aa(
            "a", aa("select", "x", "from", "t1, t2", "where", "t1.k = ?", "parms", new Vector(Arrays.asList("k"))),
            "b", aa("select", "y", "from", "t2,t3", "where", "t2.v > ?", "parms", new Vector(Arrays.asList("v")),
                "order", "t2.v desc"),
            "c", aa("where", "t3.w between ? and ?", "parms", new Vector(Arrays.asList("w", "k")), "order", "t3.w"),
            "c.Db2", aa("select", "z", "from", "t4"))));
        // Expected result whichever order the ids are given. The select and from items are listed
        // in a, b, c order; "t2" appears once in the from list; the where pieces are joined with
        // "and"; the order pieces are joined with commas. Placeholders are numbered in the same
        // order, so c's parms "w", "k" become 3=W, 4=K.
        List all = Arrays.asList("prepareStatement select x, y from t1, t2, t3"
            + " where t1.k = ? and t2.v > ? and t3.w between ? and ? order by t2.v desc, t3.w",
            "1=K", "2=V", "3=W", "4=K");
        assertEquals(all, assembled(blk, "c b a", "Db1"));
        // The unknown id "nope" is skipped.
        assertEquals(all, assembled(blk, "a nope c b", "Db1"));
        // Under Db2, "c.Db2" takes c's place entirely. Its select and from are added, while c's
        // where, order and parameters are dropped.
        assertEquals(Arrays.asList("prepareStatement select y, z from t2, t3, t4 where t2.v > ? order by t2.v desc",
            "1=V"), assembled(blk, "b c", "Db2"));
    }
}
