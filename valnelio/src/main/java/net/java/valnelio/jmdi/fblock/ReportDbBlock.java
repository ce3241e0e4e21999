package net.java.valnelio.jmdi.fblock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.Log;

/**
 * Makes report statements from named pieces of SQL.  The configuration
 * "ReportDbBlock.queries" holds, for each query name, an ArgArray with any
 * of "select", "from", "where" and "order", and "parms", the Vector of the
 * names of the parameters its "where" binds, in order.  A query under
 * "name.dbType" is used in place of "name" for that database product.
 */
public class ReportDbBlock extends FunctionBlock implements ReportDbAccess {

    Log log = Log.getLogger("net.java.valnelio.jmdi.fblock.ReportDbBlock");

    private ArgArray queries = new ArgArray();

    public void configure(ArgArray conf) throws Exception {
	super.configure(conf);
	queries = conf.getArgArray("ReportDbBlock.queries", new ArgArray());
    }

    /**
     * Join the pieces of all the known names in qids into one statement.
     * The names are taken in sorted order, so the result does not depend on
     * their order in qids; unknown names are left out.
     */
    public PreparedStatement getMapData(String qids, ArgArray parms,
	    Connection con, String dbType) throws SQLException {
	Vector names = new Vector();
	StringTokenizer tok = new StringTokenizer(qids, " ");
	while (tok.hasMoreTokens()) {
	    String name = tok.nextToken();
	    if (!names.contains(name))
		names.addElement(name);
	}
	Collections.sort(names);

	Vector selects = new Vector();
	Vector froms = new Vector();
	Vector wheres = new Vector();
	Vector orders = new Vector();
	Vector parmNames = new Vector();
	for (int i = 0; i < names.size(); i++) {
	    String name = (String)names.elementAt(i);
	    ArgArray q = queries.getArgArray(name + "." + dbType,
		queries.getArgArray(name));
	    if (q == null)
		continue;
	    addPiece(selects, q.getString("select"));
	    String from = q.getString("from");
	    if (from != null) {
		StringTokenizer tables = new StringTokenizer(from, ",");
		while (tables.hasMoreTokens()) {
		    String table = tables.nextToken().trim();
		    if (table.length() > 0 && !froms.contains(table))
			froms.addElement(table);
		}
	    }
	    if (addPiece(wheres, q.getString("where")))
		parmNames.addAll(q.getVector("parms", new Vector()));
	    addPiece(orders, q.getString("order"));
	}

	StringBuffer sql = new StringBuffer("select ");
	append(sql, selects, ", ");
	sql.append(" from ");
	append(sql, froms, ", ");
	if (wheres.size() > 0) {
	    sql.append(" where ");
	    append(sql, wheres, " and ");
	}
	if (orders.size() > 0) {
	    sql.append(" order by ");
	    append(sql, orders, ", ");
	}
	log.log(3, "SQL for " + qids + ": " + sql + "; parms=" + parmNames);

	PreparedStatement ps = con.prepareStatement(sql.toString());
	try {
	    for (int i = 0; i < parmNames.size(); i++)
		ps.setObject(i + 1, parms.get(parmNames.elementAt(i)));
	} catch (SQLException e) {
	    ps.close();
	    throw e;
	}
	return ps;
    }

    private static boolean addPiece(Vector pieces, String piece) {
	if (piece == null || piece.trim().length() == 0)
	    return false;
	pieces.addElement(piece.trim());
	return true;
    }

    private static void append(StringBuffer sql, Vector pieces, String sep) {
	for (int i = 0; i < pieces.size(); i++) {
	    if (i > 0)
		sql.append(sep);
	    sql.append(pieces.elementAt(i));
	}
    }
}
