package net.java.valnelio.servlets;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.java.valnelio.jmdi.fblock.DbConMgrBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;

/** Servlet to specify database commands for initial set-up.
Specifically, it is intended to create database tables, etc.
It specifies a set of raw SQL files that can be viewed, edited, and then inserted into
a particular data base via a DbConMgrBlock.  
Set-up parameters (in context):
<pre>
  dbConMgr -  the DbConMgrBlock to execute sql in.
</pre>
*/
public class DbSetupServlet extends HttpServlet {
  File sqlDir = new File("../etc/sql/");

  private String dbConMgrName;
  private DbConMgrBlock dbMgr;

/** Destroys the servlet class.
*/
@Override
public void destroy() {
  super.destroy();
}


/** Initializes the servlet and database access.
@param conf servlet context.
@exception ServletException unexpected
*/
  @Override
  public void init(ServletConfig conf) throws ServletException {
    super.init(conf);
    dbConMgrName = conf.getInitParameter("dbConMgr");

    if (!sqlDir.exists()) {
      sqlDir.mkdir();
    }
  }

  
/** Handles GET requests.
@param req servlet request.
@param resp servlet response.
@exception ServletException unexpected
*/
  protected void doGet( HttpServletRequest req, HttpServletResponse resp )
    throws ServletException, IOException {
    doPost(req, resp);
  }

  
/** Handles POST requests.
@param req servlet request.
@param resp servlet response.
@exception ServletException unexpected
*/
  protected void doPost( HttpServletRequest req, HttpServletResponse resp )
    throws ServletException, IOException {
      PrintWriter out = null;
      try {
        String action = req.getParameter("action");
          
        if ("Execute".equals(action)) {
          out = genNoCacheTitle(resp);
          doSourceSqlFile(out, req, resp);
        } else if ("View".equals(action)) {
          out = genTitle(resp);
          doViewSqlFile(out, req, resp);
        } else if ("Insert".equals(action)) {
          out = genTitle(resp);
          doViewSqlFile(out, req, resp);        
        } else if ("Save".equals(action)) {
          out = genTitle(resp);
          doSaveAsSqlFile(out, req, resp);
        } else {
          out = genNoCacheTitle(resp);
          doDefault(out, req, resp);
        }
      } catch (Throwable e) {
        if (out == null) {
          out = resp.getWriter();
        } 
        out.println("<p><h1>Exception: " + escapeHtml(String.valueOf(e.getMessage())) + "</h1><pre>");
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        out.print(escapeHtml(trace.toString()));
        out.println("</pre>");
      }

      out.println("</body>");
      out.close();
  } // ends doPost method

  /**
  Generate page headers that disable caching.
  @param resp - the servlet response
  @return the print writer
  */
  private PrintWriter genNoCacheTitle(HttpServletResponse resp)
    throws IOException {
    resp.setHeader("pragma","no-cache");
    resp.setHeader("Cache-control", "no-cache, no-store, must-revalidate");
    resp.setHeader("Expires", "01 Apr 1995 01:10:10 GMT");
    return genTitle(resp);
  }
   
  /**
  Generate page headers.
  @param resp - the servlet response
  @return the print writer
  */
  private PrintWriter genTitle(HttpServletResponse resp)
    throws IOException {
    PrintWriter out = resp.getWriter();
    out.println("<html><head><title>Database Setup</title></head><body>");
    return out;
  }

/** Save the current file by its filename.
@param out - the output writer
@param req servlet request.
@param resp servlet response.
@exception Exception unexpected
*/
  private void doSaveAsSqlFile(PrintWriter out, HttpServletRequest req, HttpServletResponse resp)
    throws Exception {

    String fileName = req.getParameter("fileName");
    String sql = req.getParameter("sql");
    File f = sqlFile(fileName);

    BufferedReader bis = new BufferedReader(new 
      StringReader(sql));
    PrintWriter fout = new PrintWriter(new
      FileWriter(f));
    
    // Just copy the data to the file
    for (String line; (line = bis.readLine()) != null; ) {
      fout.println(line);
    }
    bis.close();
    fout.close();

    // View the newly saved file
    doViewSqlFile(out, req, resp);
  }

  
/** Generate the SQL view behavior.
@param out - the output writer
@param req servlet request.
@param resp servlet response.
@exception Exception unexpected
*/
  private void doViewSqlFile(PrintWriter out, HttpServletRequest req, HttpServletResponse resp)
    throws Exception {
    BufferedReader inRdr;
    
    String page = (String)req.getAttribute("page");
    String suffix = "";
    int dotPos = page.lastIndexOf(".");
    if (dotPos >= 0) {
      suffix = page.substring(dotPos);
    }
    page = "view" + suffix;
    
    inRdr = getSqlStream(out, req);
    
    out.println("<form action='" + page + "' method='POST'>");
    out.println("<textarea name=sql rows=20 cols=80>");
    if (inRdr != null) {
      for (;;) {
        String buf = inRdr.readLine();
        if (buf == null) {
          break;
        }
        out.println(escapeHtml(buf));
      }
      inRdr.close();
    }
    out.println("</textarea><br>");
    
    out.println("<input type=submit name=action value=Execute>");
    out.println("<input type=submit name=action value=Cancel>");
    String fileName = req.getParameter("fileName");
    out.println("<br><input type=text name=fileName size=20 value='" + escapeHtml(String.valueOf(fileName)) + "'>");
    out.println("<input type=submit name=action value=Save>");

    out.println("</form>");
  }

  
/** Process an SQL file.
@param out - the output writer
@param req servlet request.
@param resp servlet response.
@exception Exception unexpected
*/  
  private void doSourceSqlFile(PrintWriter out, HttpServletRequest req, HttpServletResponse resp)
    throws Exception {
    String inBuf;
    BufferedReader inRdr;

    inRdr = getSqlStream(out, req);
    if (inRdr == null) {
      out.println("<p>No SQL to execute");
      return;
    }
      
    StringBuffer sql = new StringBuffer();
      
    sql.setLength(0);
    for (;;) {
      inBuf = inRdr.readLine();
      if (inBuf == null) {
        break;
      }
      sql.append(inBuf.trim());
      sql.append(" ");
      if (inBuf.trim().endsWith(";")) {
        executeSql(sql.toString(), out);
        sql.setLength(0);
      }
    }
    inRdr.close();
    String remainingSql = sql.toString().trim();
    if (!remainingSql.equals("")) {
      out.println("<p>Invalid SQL, didn't execute: " + escapeHtml(remainingSql));
    }
  }

  
/** Returns the input stream from a file or a textarea.
@param out - the output writer
@param req servlet request.
@return the buffered reader
@exception FileNotFoundException cannot find the file
*/  
  private BufferedReader getSqlStream(PrintWriter out, HttpServletRequest req)
    throws FileNotFoundException {
    String fileName = req.getParameter("fileName");
    String sql = req.getParameter("sql");
    InputStream ins;

    if (sql != null) {
      // Save SQL in HttpSession in case of error
      byte[] sqlBytes = sql.getBytes();
      HttpSession sess = req.getSession();
      sess.setAttribute("DbSetupServlet.sql", sqlBytes);
      ins = new ByteArrayInputStream(sqlBytes);
    } else if (fileName != null) {
      out.println("<h2>Processing file " + escapeHtml(fileName) + "</h2><br>");
      ins = new FileInputStream(sqlFile(fileName));
      if (ins == null) {
        throw new FileNotFoundException(fileName + " not found");
      }
    } else {
      HttpSession sess = req.getSession();
      byte[] sqlBytes = (byte[])sess.getAttribute("DbSetupServlet.sql");
      if (sqlBytes == null) {
        return null;
      }
      ins = new ByteArrayInputStream(sqlBytes);
    }
      
    return new BufferedReader(new InputStreamReader(ins));
  }

  
/** Resolve a file name within the SQL directory.
@param fileName - the file name
@return the file within the SQL directory
@exception FileNotFoundException the name does not denote a file within the SQL directory
*/
  private File sqlFile(String fileName) throws FileNotFoundException {
    try {
      File base = sqlDir.getCanonicalFile();
      File f = new File(sqlDir.getPath() + '/' + fileName).getCanonicalFile();
      if (f.getPath().startsWith(base.getPath() + File.separator)) {
        return f;
      }
    } catch (IOException e) {
      // fall through
    }
    throw new FileNotFoundException(fileName + " not found");
  }

  
/** Process and execute an SQl command.
@param sql - the SQL command
@param out - the output writer
@exception Exception unexpected
*/  
  private void executeSql(String sql, PrintWriter out) throws Exception {
    Connection dbCon = null; 
    Statement stmt = null;
    ResultSet rs = null;

    try {
      dbCon = getConnection(out);
      if (dbCon == null) {
        return;
      }

      out.println("<table width='100%'><tr><td><h3>Executing sql:</h3><br>\n<code>" + 
      escapeHtml(sql) + "</code></td></tr></table>");
      stmt = dbCon.createStatement();
      // Only a query gives a result set
      rs = stmt.execute(sql) ? stmt.getResultSet() : null;

      if (rs != null && rs.next()) { // its a query
        out.println("<table border=1>");
        int numCols = rs.getMetaData().getColumnCount();
        // Add headers
        out.println("<tr>");
        for (int c = 1; c <= numCols; c++) {
          out.println("<th>" + escapeHtml(rs.getMetaData().getColumnLabel(c)) + "</th>");
        }
        out.println("</tr>");

        // Add data
        do {
          out.println("<tr>");
          for (int c = 1; c <= numCols; c++) {
            Object valObj = rs.getObject(c);
            String val;
            if (valObj == null) {
              val = "NULL";
            } else {
              switch (rs.getMetaData().getColumnType(c)) {
                case Types.FLOAT:
                  val = rs.getFloat(c) + "f";
                  break;
                case Types.DOUBLE:
                  val = rs.getDouble(c) + "d";
                  break;
                default:
                  val = valObj.toString();
                  break;
              }
            }
            out.println("<td>" + escapeHtml(val) + "</td>");
          }
          out.println("</tr>");
        } while (rs.next()); // do more data
        out.println("</table>");
      } // ends query data loop
    
      if (rs != null) {
        rs.close();
      }
      rs = null;
      stmt.close();
      stmt = null;
      dbMgr.returnConnection(dbCon);
    } catch (SQLException e) {
      // clean up and rethrow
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
      dbMgr.closeConnection(dbCon);
      throw e;
    }
  }

  
/** Show an initial menu to select actions to be taken.
@param out - the output writer
@param req servlet request.
@param resp servlet response.
*/  
  private void doDefault(PrintWriter out, HttpServletRequest req, HttpServletResponse resp) {
    String page = (String)req.getAttribute("page");
    String suffix = "";
    int dotPos = page.lastIndexOf(".");
    if (dotPos >= 0) {
      suffix = page.substring(dotPos);
    }
    page = "def" + suffix;

    out.println("<a href='..'><h3>Back</h3></a>");
    out.println("<form action='" + page + "' method='GET'>");
    // Build the drop down list from the directory
    out.println("<select name='fileName' size=4>");
    File[] dirList = sqlDir.listFiles();
    for (int i = 0; i < dirList.length; i++) {
      String fileName = dirList[i].getName();
      out.println("<option>" + escapeHtml(fileName) + "</option>");
    }
    out.println("</select><br>");

    out.println("<input type=submit name=action value=Execute>");
    out.println("<input type=submit name=action value=View>");
    out.println("<input type=submit name=action value=Insert>");
    out.println("</form>");
  }

  
/** Get a connection from the DbConMgrBlock.
@param out - the output writer
@return the SQL connection or null
*/  
  private Connection getConnection(PrintWriter out) {
    NCAPBlock ncap;
    Connection dbCon = null;

    if (dbConMgrName == null) {
      return null;
    }
    ncap = NCAPBlock.getNCAPBlock();
    if (dbMgr == null) {
      dbMgr = (DbConMgrBlock)ncap.lookupObject(dbConMgrName);
    }
    try {
      dbCon = dbMgr.getConnection();
    } catch (SQLException e) {
      e.printStackTrace(out);
      return null;
    }

    return dbCon;
  }
  
  
/** Escape the HTML characters that would make things confusing.
@param s1 - in string, not escaped yet
@return the string with brackets, ampersands and quotes escaped
*/
  String escapeHtml(String s1) {
    StringBuffer buf = new StringBuffer();
    for (int i=0; i < s1.length(); i++) {
      char ch = s1.charAt(i);
      if (ch == '<') {
        buf.append("&lt;");
      } else if (ch == '>') {
        buf.append("&gt;");
      } else if (ch == '&') {
        buf.append("&amp;");
      } else if (ch == '\'') {
        buf.append("&#39;");
      } else if (ch == '"') {
        buf.append("&quot;");
      } else {
        buf.append(ch);
      }
    }
    return buf.toString();
  }
}
