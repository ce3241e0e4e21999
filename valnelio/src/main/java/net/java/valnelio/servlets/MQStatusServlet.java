package net.java.valnelio.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.ValnelioId;
import net.java.valnelio.jmdi.fblock.MessageQueueBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;

/**
 * Servlet to show the contents of the message queue.
 */
@SuppressWarnings("serial")
public class MQStatusServlet extends HttpServlet {
  private static String hostName = null;
  private static String hostAddress = null;

  private MessageQueueBlock msgQueue;

  /**
   * Initialization for servlet. <br>
   * Initialize internal variables and look up the message queue block.
   *
   * @param config
   *          Parameters for servlet
   */
 public void init(ServletConfig config) throws ServletException {

    try {
      hostName = InetAddress.getLocalHost().getHostName();
      hostAddress = InetAddress.getLocalHost().getHostAddress();
      msgQueue = (MessageQueueBlock) NCAPBlock.getNCAPBlock().lookupObject("MessageQueueBlock");
    } catch (Exception e) {
      e.printStackTrace();
    }

    super.init(config);
  }

  /**
   * Clean-up.
   */
  public void destroy() {
  }

  /**
   * Process a get of the servlet.<br>
   * Delegates to doPost.
   *
   * @param request
   *          The HttpRequest associated with the get
   * @param response
   *          The HttpResponse needed to generate the HTML page for the get
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    doPost(request, response);

  }

  /**
   * Process a post of the servlet.<br>
   * List all queued messages and report them as an HTML table.
   *
   * @param request
   *          The HttpRequest associated with the post
   * @param response
   *          The HttpResponse needed to generate the HTML page for the post
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    long milli;
    String opid = "ListAllMessages";
    ArgArray input = new ArgArray();
    ArgArray output = new ArgArray();

    PrintWriter out = null;
    response.setContentType("text/html");

    out = response.getWriter();

    if (msgQueue == null) {
      msgQueue = (MessageQueueBlock) NCAPBlock.getNCAPBlock().lookupObject("MessageQueueBlock");
    }
    try {
      output = msgQueue.perform(opid, input);
    } catch (Exception e) {
      e.printStackTrace();
      throw new ServletException(e);
    }
    milli = System.currentTimeMillis();
    out
        .println("<html><head><link rel=stylesheet type=\"text/css\" href=\"/general.css\"></head>"
            + "<body bgcolor=\"#C6EEC1\">"
            + "<font face=\"Verdana\">"
            + "<h2>Message Queue Status</h2><p>");

    out
        .println("<table width=80% class=\"outline\"><tr><td colspan=\"6\" class=\"title\">Message Queue Contents     "
            + new Date(milli)
            + "</td>"
            + "</tr><tr class=\"space\"><td>&nbsp;</td></tr><tr><td>");
    out.println("<tr class=row0>");
    out.println("<th>Destination</th>");
    out.println("<th>Msg Type</th>");
    out.println("<th>Dest/Topic</th>");
    out.println("<th>Opid</th>");
    out.println("<th>ArgArraySize</th>");
    out.println("</tr>");

    Vector messages = (Vector) output.get("result");
    int numMessages = messages.size();
    ArgArray message;
    ArgArray payload;
    ValnelioId dest;
    String msgType;
    int row=0;
    for (int i = 0; i < numMessages; i++) {
      message = (ArgArray) messages.get(i);
      dest = (ValnelioId) message.get("Dest");
      msgType = dest.getObjectType();
      if (msgType.compareTo("p") == 0) {
        // Publish message
        String topic = dest.getObjectName();
        payload = (ArgArray) message.get("Value");
        out.println("<tr class=\"row"+(row++%2)+"\">");
        out.println("<td>" + dest + "</td>");
        out.println("<td>Pub</td>");
        out.println("<td>" + topic + "</td>");
        out.println("<td>" + "---" + "</td>");
        out.println("<td>" + payload.size() + "</td>");
        out.println("</tr>");

      } else if (msgType.compareTo("i") == 0) {
        // Invoke message
        String clientDest = dest.getObjectName();
        Short msgOpId = (Short) message.get("OpId");
        payload = (ArgArray) message.get("Value");
        out.println("<tr>");
        out.println("<td>" + dest + "</td>");
        out.println("<td>Client</td>");
        out.println("<td>" + clientDest + "</td>");
        out.println("<td>" + msgOpId + "</td>");
        out.println("<td>" + payload.size() + "</td>");
        out.println("</tr>");
      }

    }
    out.println("</table></font></body></html>");

  }
}
