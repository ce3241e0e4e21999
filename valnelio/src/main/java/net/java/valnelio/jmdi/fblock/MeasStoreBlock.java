/*
 * Inserts incoming measurements into a database table with a configured insert statement, deletes
 * them by id, and reads single rows through a report query. configure must run first: it resolves
 * the connection manager, SQL, parameter list, insert condition and optional report database by
 * name. notifySubscriber binds, for each measurement, one placeholder per scalar parameter and two
 * or three per location, then executes the insert. Every method takes a connection from the
 * manager, returns it on success and closes it on failure.
 */
package net.java.valnelio.jmdi.fblock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

import net.java.valnelio.common.exception.OpException;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.Float64;
import net.java.valnelio.common.type.Float64J2se;
import net.java.valnelio.common.type.Location;
import net.java.valnelio.common.type.LocationJ2se;
import net.java.valnelio.common.type.TimeRepresentation;
import net.java.valnelio.common.util.ConditionEval;
import net.java.valnelio.common.util.Log;

/**
    The MeasStoreBlock block stores received measurements in a database using configured SQL.
*/
public class MeasStoreBlock extends FunctionBlock {

    Log log = Log.getLogger("net.java.valnelio.jmdi.fblock.MeasStoreBlock");
    protected NCAPBlock ncap;
    protected DbConMgrBlock dbConMgrBlk;
    protected String dbType;

    /**
     * Ordered entries, each either a measurement field name or an ArgArray with name, op,
     * lookupBlock, type and insertAltitude; their order fixes the order of the placeholders in
     * insertSql.
     */
    private Vector parmList;
    private String insertSql;
    private String deleteSql;
    private String dbConMgrName;
    private String reportDbName;
    private Vector insertCondition;

    private ArgArray measConfig = new ArgArray();

    private ReportDbAccess reportDb;
    private ConditionEval cond = new ConditionEval();

    public void configure (ArgArray conf) throws Exception {
        super.configure (conf);

        ncap = NCAPBlock.getNCAPBlock ();
        // Each setting falls back to its current value, so a reconfiguration that omits a key
        // keeps the earlier setting.
        dbConMgrName = conf.getString( "MeasStoreBlock.dbBlock",
            dbConMgrName );
        dbConMgrBlk = (DbConMgrBlock)ncap.lookupObject (dbConMgrName);
        dbType = dbConMgrBlk.getDatabaseTypeName();
        insertSql = conf.getString( "MeasStoreBlock.insertSql", insertSql );
        deleteSql = conf.getString( "MeasStoreBlock.deleteSql", deleteSql );
	parmList = conf.getVector( "MeasStoreBlock.parameterList", parmList );
	insertCondition = conf.getVector( "MeasStoreBlock.insertCondition", insertCondition );
	reportDbName = conf.getString( "MeasStoreBlock.reportDb", reportDbName );
	if( reportDbName != null ) {
	    reportDb = (ReportDbAccess)ncap.lookupObject (reportDbName);
	} else {
	    reportDb = null;
	}
	measConfig = conf.getArgArray("MeasStoreBlock.getMeasConfig", measConfig);
    }

    public void notifySubscriber(
	    short publication_id,
	    String publicationTopic,
	    ArgArray inArgs) throws OpException
    {
	Connection dbCon = null;
	PreparedStatement ps = null;
	int parmPtr = -1;
	ArgArray emptyArr = new ArgArray();

	try {
	    dbCon = dbConMgrBlk.getConnection();
	    // One statement is prepared for the whole batch and reused, with its parameters cleared
	    // before each measurement.
	    ps = dbCon.prepareStatement( insertSql );
	    Enumeration it = inArgs.elements();
	    while( it.hasMoreElements() ) {
		ArgArray meas = (ArgArray)it.nextElement();
		if (!cond.evaluateToBool(insertCondition, meas)) {
		    // condition not met; go to next measurement
		    continue;
		}
	    
		ps.clearParameters();
	        // parmPtr is the next JDBC placeholder and can run ahead of i, because a location
	        // fills two or three placeholders: entries time, a location with insertAltitude true,
	        // and value bind placeholders 1, 2 to 4, and 5.
	        parmPtr = 1;
		for( int i = 0; i < parmList.size(); i++ ) {
		    Object parmConfObj = parmList.get(i);
		    ArgArray parmConf = emptyArr;
		    String parmName = null;
		    String op = null;
		    if (parmConfObj instanceof String) {
			parmName = (String)parmConfObj;
		    } else if (parmConf instanceof ArgArray) {
			parmConf = (ArgArray)parmConfObj;
			parmName = parmConf.getString("name");
		    }
		    Object parmVal = meas.get( parmName );
		    // A field held as an ArgArray contributes its value entry.
		    if (parmVal instanceof ArgArray) {
			parmVal = ((ArgArray)parmVal).get("value");
		    }
		    op = parmConf.getString("op");
		    // The "lookup" op replaces the value with the database id that the named block gives
		    // for its text. A missing value gets its default below.
		    if (op != null && "lookup".equals(op) && parmVal != null) {
			String lookupBlockName = parmConf.getString("lookupBlock");
			GenericStoreBlock lookupBlk = (GenericStoreBlock)ncap.lookupObject(lookupBlockName);
			parmVal = new Long(lookupBlk.getIdByName(parmVal.toString()));
		    }
		    String type = parmConf.getString("type");
		    // A missing value still binds a placeholder so later positions stay aligned: an empty
		    // location, a default time, -1 for a database id, or 0.0 otherwise.
		    if (parmVal == null)  {
			if ("location".equals(type)) {
			    parmVal = new LocationJ2se();
			} else if ("time".equals(type)) {
			    parmVal = new TimeRepresentation();
			} else if ("dbId".equals(type)) {
			    parmVal = new Long(-1);
			} else {
			    parmVal = new Double(0);
			}	
		    }

		    if (parmVal instanceof TimeRepresentation) {
			TimeRepresentation pg = (TimeRepresentation) parmVal;
			Timestamp ts = new Timestamp ( pg.getTime() );
			ps.setTimestamp( parmPtr++, ts );
		    } else
		    if( parmVal instanceof Location ) {
			LocationJ2se loc =
			    LocationJ2se.convert ( (Location)parmVal );
			double lat = loc.getLatitude();
			ps.setDouble( parmPtr++, lat );
			double lon = loc.getLongitude();
			ps.setDouble( parmPtr++, lon );
			if ( parmConf.getBool("insertAltitude", false) ) {
			    double alt = loc.getAltitude();
			    ps.setDouble( parmPtr++, alt );
			}
		    } else if (parmVal instanceof Float64) {
			double dval = Float64J2se.doubleValue((Float64)parmVal);
			ps.setDouble(parmPtr++, dval);
		    } else if (parmVal instanceof Long) {
			long lval = ((Number)parmVal).longValue();
			ps.setLong(parmPtr++, lval);
		    } else {
			ps.setObject( parmPtr++, parmVal );
		    }
		}

		// Anything but exactly one inserted row aborts the remaining measurements through the
		// catch below.
		if( ps.executeUpdate() != 1 )
		    throw new Exception( "executeUpdated didn't return 1" );
	    }

	    ps.close();
	    ps = null;
	    dbConMgrBlk.returnConnection (dbCon);
	    dbCon = null;

        } catch (Exception e) {
	    // parmPtr is logged as it stood at the failure: -1 before any binding began, otherwise one
	    // past the last placeholder a set call was made for.
	    log.log(1, "Error inserting measurement(s), column #"+
		    parmPtr, e);
        } finally {
	    try {
	        if( ps != null )
		    ps.close();
            } catch( Exception ignore ) {
            }
	    // dbCon is non-null here only when the success path did not reach its return, so a failed
	    // batch closes the connection rather than pooling it.
	    if( dbCon != null ) {
	        dbConMgrBlk.closeConnection( dbCon );
	    }
        }
    }

    /**
     * SQLExceptions are not caught and reach the caller after the statement and connection are
     * cleaned up in finally.
     */
    public void delete (long mid) throws SQLException {
	Connection dbCon = null;
	PreparedStatement ps = null;

	try {
	    dbCon = dbConMgrBlk.getConnection();
	    log.info("SQL: "+deleteSql+"; parm="+mid);
	    ps = dbCon.prepareStatement( deleteSql );
	    ps.setLong( 1, mid );
	    ps.executeUpdate();

	    ps.close();
	    ps = null;
	    dbConMgrBlk.returnConnection (dbCon);
	    dbCon = null;
	} finally {
	    try {
	        if( ps != null )
		    ps.close();
	    } catch( SQLException ignore ) {
	    }
	    if( dbCon != null ) {
	        dbConMgrBlk.closeConnection( dbCon );
	    }
	}
    }
	    
    /**
     * Returns the columns of the first row of the named report query in column order, with
     * timestamps turned into TimeRepresentation, or an empty Vector when no row matches. Extra
     * rows are only logged, and any failure is logged and returns what was gathered so far.
     */
    public Vector getMeas (String queryId, ArgArray parms) {
	Vector res = new Vector();
	Connection con = null;
	PreparedStatement ps = null;
	ResultSet rs = null;
	try {
	    con = dbConMgrBlk.getConnection (); 
	    ps = reportDb.getMapData( queryId, parms, con, dbType );
	    rs = ps.executeQuery();
	    if( rs.next() ) {
		ResultSetMetaData rsMeta = rs.getMetaData();
		for( int i = 1 ; i <= rsMeta.getColumnCount(); i++ ) {
		    Object value = rs.getObject( i );
		    if (value instanceof Timestamp) {
			Timestamp ts = (Timestamp)value;
			value = new TimeRepresentation(ts.getTime());
		    }
		    res.add (value);
		}
	    }
	    if( rs.next() ) {
		log.log(1,
			"Multiple rows returned in getMeas("+queryId+")");
	    }
	    rs.close();
	    rs = null;
	    ps.close();
	    ps = null;
	    dbConMgrBlk.returnConnection (con);
	    con = null;
	} catch( Throwable t ) {
	    log.log(1, "in getMeas("+queryId+")", t);
	} finally {
	    try {
		if( rs != null )
		    rs.close();
		if( ps != null )
		    ps.close();
	    } catch( SQLException e1 ) {
	    } finally {
		if( con != null ) {
		    log.log( 1, "closing connection in getMeas("+queryId+")");
		    dbConMgrBlk.closeConnection( con );
		}
	    }
	}
	return res;
    }
}
