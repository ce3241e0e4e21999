package net.java.valnelio.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.Log;
import net.java.valnelio.jmdi.fblock.DbConMgrBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;
import net.java.valnelio.jmdi.fblock.ReportDbAccess;

/** A Servlet to export CSV type data from a report DB.
*/
public class CsvExportServlet extends HttpServlet {
  Log log = Log.getInstance("net.java.valnelio.servlets.CsvExportServlet");

  static NCAPBlock ncap;
  static String defQids;
  static String defReportDbBlk;
  static String dbConMgrName;
  static DbConMgrBlock dbConMgr;
  private String mimeType;

/** Initializes the servlet database access.
@param sConf servlet context.
@exception ServletException unexpected
*/
  @Override
  public void init(ServletConfig sConf) throws ServletException {
    super.init(sConf);
    defQids = sConf.getInitParameter("defQids");
    dbConMgrName = sConf.getInitParameter("dbConMgr");
    defReportDbBlk = sConf.getInitParameter("defReportDbBlk");
    mimeType = sConf.getInitParameter("mimeType");
    if (mimeType == null) {
      mimeType = "text/csv";
    }
  }

  
/** Handles GET requests.
This just calls doPost.
@param req servlet request.
@param resp servlet response.
@exception ServletException unexpected
*/
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
  throws ServletException, IOException {
    doPost(req, resp);
  }

/** Handles POST requests.
@param req servlet request.
@param resp servlet response.
@exception ServletException unexpected
*/  
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
    SimpleDateFormat dateFormat = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss.SSS");


    // Get the report QID and ReportDbBlock name
    Map reqMap = new HashMap(req.getParameterMap());
    String repDbBlkName = req.getParameter("reportDbBlock");
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

    reqMap.remove("reportDbBlock");
    if (repDbBlkName == null) {
      repDbBlkName = defReportDbBlk;
    }

    if (ncap == null) {
      ncap = NCAPBlock.getNCAPBlock();
    }
    if (dbConMgr == null) {
      dbConMgr = (DbConMgrBlock)ncap.
        lookupObject(dbConMgrName);
    }
    ReportDbAccess repDbBlk = (ReportDbAccess)ncap.lookupObject(
      repDbBlkName);

    if (repDbBlk == null) {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
        "Unknown report DB block: " + repDbBlkName);
      return;
    }

    StringBuffer qidsBuf = new StringBuffer();
    for (Iterator it = reqMap.keySet().iterator(); it.hasNext(); ) {
      String parmName = (String)it.next();
      if (qidsBuf.length() > 0) {
        qidsBuf.append(' ');
      }
      qidsBuf.append(parmName);
    }

    // Use a default if no parms are given
    String qids = qidsBuf.toString();
    if (qids.length() == 0) {
      qids = defQids;
    }

    ArgArray parms = new ArgArray();

    for (Iterator it = reqMap.keySet().iterator(); it.hasNext(); ) {
      String name = (String)it.next();
      Object val = reqMap.get(name);
      if (val instanceof String[]) {
        String[] valArr = (String[])val;
        parms.put(name, valArr[0]);
      } else {
        parms.put(name, val.toString());
      }
    }

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      con = dbConMgr.getConnection();

      // Get the database engine type:
      String dbTypeName = dbConMgr.getDatabaseTypeName();

      log.info("Getting data w/ qids=" + qids);
      stmt = repDbBlk.getMapData(qids, parms, con, dbTypeName);
      rs = stmt.executeQuery();

      //Create a set of strings as the column headings
      Vector titles = new Vector();
      ResultSetMetaData metaData = rs.getMetaData();
      int numCols = metaData.getColumnCount();

      for (int i = 1; i <= numCols; i++) {
        titles.add(metaData.getColumnName(i));
      }

      resp.setHeader("pragma","no-cache");
      resp.setHeader("Expires", "01 Apr 1995 01:10:10 GMT");
      resp.setHeader("Content-Disposition", "attachment; " + 
        "filename=\"data.csv\"");
      resp.setContentType(mimeType);
      
//Get a writer to the servlet.
      PrintWriter out = resp.getWriter();
      
//Put out a labelled header based on what RS told us.
      for (int i = 0; i < numCols; i++) {
        if (i > 0) {
          out.print(',');
        }
        out.print("\"" + titles.get(i) + "\"");
      }
      out.println();

//Now do each row of data in turn.
      int rowCnt = 0;
      while (rs.next()) {
        for (int i = 1; i <= numCols; i++) {
          if (i > 1) {
            out.print(',');
          }
          Object val = rs.getObject(i);
          if (val instanceof Timestamp) {
            Timestamp tVal = (Timestamp)val;
            Date dVal = new Date(tVal.getTime());
            val = dateFormat.format(dVal);
          } else if (val instanceof Date) {
            Date dVal = (Date)val;
            val = dateFormat.format(dVal);
          }
          if (val != null) {
            String cell = val.toString();
            // A cell holding a separator, quote or line end is quoted, its quotes doubled
            if (cell.indexOf(',') >= 0 || cell.indexOf('"') >= 0 || cell.indexOf('\n') >= 0 || cell.indexOf('\r') >= 0) {
              cell = "\"" + cell.replace("\"", "\"\"") + "\"";
            }
            out.print(cell);
          }
        }
        out.println();
        rowCnt++;
      }
      rs.close();
      rs = null;
      stmt.close();
      stmt = null;
      dbConMgr.returnConnection(con);
      out.close();

      log.info("Returned " + rowCnt + " rows");

    } catch (Exception e) {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e1) {
        // ignore
      }
      dbConMgr.closeConnection(con);
      if (!resp.isCommitted()) {
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Exception reading DB: " + e.getMessage());
      }
      log.log(1, "Exception processing csv request", e);
    } // end exception
  } // ends doPost method

}
