/*
 * Writes log records as rows of a log table through a pooled JDBC connection, acting as a handler
 * on the global Log. configure looks up the connection manager, sets the level threshold, writes a
 * starting row and registers the handler, and destroy unregisters it.
 */
package net.java.valnelio.jmdi.fblock;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.Log;
import net.java.valnelio.common.util.LogHandler;

public class LogJdbcHandlerBlock extends FunctionBlock implements LogHandler {

    /**
     * Static, so every instance shares the manager set by the latest configure; while it is null,
     * log writes nothing.
     */
    private static DbConMgrBlock dbConMgr;
    final static String insertLogSql =
	"insert into log (time, name, level, msg, tmsg, ttrace) " +
	"values (?, ?, ?, ?, ?, ?)";

    private int curLevel;

    public LogJdbcHandlerBlock() {
    }

    public void destroy() {
	Log.getGlobal().removeHandler(this);
	super.destroy();
    }

    public void log(String name, int level, String msg, Throwable ex) {
	// A record passes only when its level is at or below curLevel: with curLevel 2, levels 1 and 2
	// are stored and 3 is dropped.
	if (level > curLevel)
	    return;
	if (dbConMgr == null)
	    return;
	Connection dbCon = null;
	PreparedStatement insertStmt = null;
	try {
	    dbCon = dbConMgr.getConnection();
	    insertStmt = dbCon.prepareStatement(insertLogSql);
	    Timestamp time = new Timestamp(System.currentTimeMillis());
	    insertStmt.setTimestamp(1, time);
	    insertStmt.setString(2, name);
	    insertStmt.setInt(3, level);
	    insertStmt.setString(4, msg);
	    String exMsg = "";
	    String exTrace = "";
	    if (ex != null) {
		exMsg = ex.getMessage();
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		exTrace = sw.toString();
	    }
	    insertStmt.setString(5, exMsg);
	    insertStmt.setString(6, exTrace);
	    insertStmt.executeUpdate();
	    insertStmt.close();
	    insertStmt = null;
	    dbConMgr.returnConnection(dbCon);
	} catch (SQLException e) {
	    try {
		if (insertStmt != null)  insertStmt.close();
	    } catch (Exception e1) {}
	    // A failed insert closes the connection instead of returning it to the pool.
	    dbConMgr.closeConnection(dbCon);
	    e.printStackTrace();
	}
    }

    public void configure(ArgArray configuration) throws Exception {
	String dbConMgrName = configuration.getString("LogJdbcHandlerBlock.dbConMgr");
	NCAPBlock ncap = NCAPBlock.getNCAPBlock();
	dbConMgr = (DbConMgrBlock)ncap.lookupObject(dbConMgrName);
	curLevel = configuration.getInt("LogJdbcHandlerBlock.defaultLevel",
				    Log.getGlobal().getLevel());
	if (Log.getGlobal().getLevel() < curLevel)
	    Log.getGlobal().setLevel(curLevel);
	// Removing first keeps a repeated configure from registering this handler twice, and the
	// starting row is written by calling log directly.
	Log.getGlobal().removeHandler(this);
	log("net.java.valnelio.jmdi.fblock.LogJdbcHandlerBlock", 1, 
	    "Starting", null);
	Log.getGlobal().addHandler(this);
	super.configure(configuration);
    }
    
}
