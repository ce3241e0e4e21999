package net.java.valnelio.jmdi.fblock;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

import net.java.valnelio.common.type.ArgArray;

/**
 * Hands out JDBC connections to one database and keeps those given back
 * for reuse.  Configuration:
 * <pre>
 *   DbConMgrBlock.url      - the JDBC URL
 *   DbConMgrBlock.user     - the database user
 *   DbConMgrBlock.password - the user's password (default empty)
 * </pre>
 * A connection that failed is closed with closeConnection, not given back.
 */
public class DbConMgrBlock extends FunctionBlock {

    private String url;
    private String user;
    private String password;
    private String dbTypeName;
    /** connections given back, ready for reuse */
    private Vector freeCons = new Vector();

    public void configure(ArgArray configuration) throws Exception {
	super.configure(configuration);
	url = configuration.getString("DbConMgrBlock.url");
	user = configuration.getString("DbConMgrBlock.user");
	password = configuration.getString("DbConMgrBlock.password", "");
	dbTypeName = null;
    }

    /** A connection given back earlier, or a new one. */
    public Connection getConnection() throws SQLException {
	synchronized (freeCons) {
	    while (freeCons.size() > 0) {
		Connection con = (Connection)freeCons.remove(freeCons.size() - 1);
		if (!con.isClosed())
		    return con;
	    }
	}
	return DriverManager.getConnection(url, user, password);
    }

    /** Give back a connection for reuse. */
    public void returnConnection(Connection con) {
	if (con != null)
	    freeCons.addElement(con);
    }

    /** Close a connection that is not to be reused; null is allowed. */
    public void closeConnection(Connection con) {
	try {
	    if (con != null)
		con.close();
	} catch (SQLException e) {
	    // already unusable
	}
    }

    /** The database product name, as its JDBC metadata gives it. */
    public String getDatabaseTypeName() throws SQLException {
	if (dbTypeName == null) {
	    Connection con = getConnection();
	    try {
		dbTypeName = con.getMetaData().getDatabaseProductName();
	    } catch (SQLException e) {
		closeConnection(con);
		throw e;
	    }
	    returnConnection(con);
	}
	return dbTypeName;
    }

    /** Close the connections held for reuse. */
    public void destroy() {
	synchronized (freeCons) {
	    while (freeCons.size() > 0)
		closeConnection((Connection)freeCons.remove(0));
	}
	super.destroy();
    }
}
