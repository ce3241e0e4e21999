/*
 * Renders an HTML table of registered measurements grouped by the user who owns each probe.
 * emitForm first resolves the measurement, user and probe blocks from the shared NCAPBlock
 * registry. It then walks every probe, maps it to its owner's name and writes one row per
 * measurement, using makeLink for the links. GET and POST render the same page; the page's Refresh
 * button posts back here. Any failure while rendering is logged and answered with a 500 error.
 */
package net.java.valnelio.servlets;

import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.jmdi.fblock.MeasInfoBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;
import net.java.valnelio.jmdi.fblock.ProbeBlock;
import net.java.valnelio.jmdi.fblock.UserBlock;

/**
 * Servlet to show the current table contents.
 *    Used to demonstrate the  user table entry / map display capabilities.
 */
 @SuppressWarnings("serial")
public class ListRegisteredMeasurements extends HttpServlet {

   /**
    * Fetched once per servlet instance. The three block fields below start null, are filled on the
    * first emitForm call and are then shared by every later request.
    */
   protected NCAPBlock ncapBlock = NCAPBlock.getNCAPBlock();
   MeasInfoBlock measBlk;
   ProbeBlock probeBlk;
   UserBlock userBlk;

   public void init(ServletConfig conf) throws ServletException {
      super.init(conf);
   }
   public void doGet(HttpServletRequest request, HttpServletResponse response) {
      emitForm(request,response);
   }
   public void doPost(HttpServletRequest request, HttpServletResponse response) {
      // Only POST, which the Refresh button uses, sets these headers. They stop browsers and
      // proxies from caching the table, and the past Expires date marks the response as already
      // stale.
      response.setHeader( "pragma", "no-cache" );
      response.setHeader( "Cache-control", "no-cache, no-store, must-revalidate" );
      response.setHeader( "Expires", "01 Apr 1995 01:10:10 GMT" );
      emitForm(request,response);
   }
   public void emitForm(HttpServletRequest request,HttpServletResponse response) {
      // Each lookup runs only while its field is null. A null result is therefore retried on the
      // next request; until then, a null probeBlk makes getAll throw inside the try below, which
      // leads to the 500 response.
      if (measBlk==null) {
         measBlk = (MeasInfoBlock) ncapBlock.lookupObject("MeasInfoBlock");
      }
      if (userBlk==null) {
         userBlk = (UserBlock) ncapBlock.lookupObject("User");
      }
      if (probeBlk==null) {
         probeBlk = (ProbeBlock) ncapBlock.lookupObject("ProbeBlock");
      }
      try {
         PrintWriter out = response.getWriter();
         // Keys are probe names and values are probe ids, read back with getLong.
         ArgArray probes = probeBlk.getAll();
         out.println("<html><head><link rel=stylesheet type=\"text/css\" href=\"general.css\"></head>"+
                 "<body bgcolor=white><h2>Registered Measurements</h2>");
         out.println("<table class=\"outline\" border=1><tr><th class=\"title\">User</th><th class=\"title\">Measurement ID</th></tr>");
         for (Enumeration ep = probes.keys();ep.hasMoreElements();) {
            String probeName  = (String) ep.nextElement();
            long pid = probes.getLong(probeName);
            // The owner is found from the name that getNameById returns for the probe id, not from
            // the map key. That user id is then turned into the displayed user name.
            String probeUrl = probeBlk.getNameById(pid);
            long uid = userBlk.getUserIdFromProbeName(probeUrl);
            String userName = userBlk.getNameById(uid);
            ArgArray measList = measBlk.getAllByParent(pid);
            // The stripe counter restarts for each probe, so a probe with three measurements gets
            // row0, row1, row0.
            int i = 0;
            for (Enumeration em = measList.keys();em.hasMoreElements();) {
               String measName = (String) em.nextElement();
               long mid = measList.getLong(measName);
               out.println("<tr class=\"row"+(i++%2)+"\"><td>" + userName+ "</td><td>" + makeLink(measBlk.getNameById(mid),mid)+"</td></tr>");
            }
         }
         out.println("</table>");
         out.println("<form name=\"myForm3\" method=\"POST\" action=\"listRegisteredMeasurements\">");
         out.println("<input type=\"submit\" value=\"Refresh Table\">");
         out.println("</form>");
         out.println("</body></html>");
      } catch (Exception e) {
         System.out.println("Error:"+e);
         e.printStackTrace();
         // sendError can fail once output is already committed; that second failure is ignored.
         try {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
         } catch (Exception e1) {
            // the page is already sent
         }
      }
   }
   /**
    * Builds the cell text: the measurement name, a line break, then Summary, Graph and Map links
    * that all carry the id. For mid 42 they point to viewMeasSummary?measurement=42,
    * jchartform?measurement=42 and ../maps/mapForm?mapBlock=measMap&mid=42.
    */
   public String makeLink(String measName,long mid) {
      StringBuffer link = new StringBuffer();
      link.append(measName);
      link.append("<br>\n");
      link.append("<a href=viewMeasSummary?measurement=");
      link.append(mid);link.append(">");
      link.append("Summary");
      link.append("</a> \n");
      link.append("<a href=jchartform?measurement=");
      link.append(mid);link.append(">");
      link.append("Graph");
      link.append("</a> \n");
      link.append("<a href=\"../maps/mapForm?mapBlock=measMap&mid=");
      link.append(mid);link.append("\">");
      link.append("Map");
      link.append("</a> \n");
      return(link.toString());
   }
}
