package net.java.valnelio.jmdi.fblock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.java.valnelio.common.type.ArgArray;

/**
 * Access to report data: a statement made from named queries.
 */
public interface ReportDbAccess {

    /**
     * Prepare the statement that the named queries make together.
     * @param qids names of the queries, separated by spaces, in any order.
     * @param parms values of the parameters the queries bind, by name.
     * @param con the connection to prepare the statement on.
     * @param dbType the database product name; a query written for it is preferred.
     * @return the statement, its parameters set, ready to execute.
     * @exception SQLException when the statement cannot be prepared.
     */
    public PreparedStatement getMapData(String qids, ArgArray parms,
        Connection con, String dbType) throws SQLException;
}
