/*
 * Shows a diagnostic HTML view of the NCAPBlock object registry and lets a form call an operation
 * on a named block. doGet dispatches on the mode parameter: no mode shows a menu, "id" shows one
 * object's details, and "objects", "subscribers" and "servers" list registry contents. Every link
 * is built from the "page" request attribute, which SessionSetupFilter sets to the request path.
 * Operation links on the details page point at /rest, which RESTServlet serves through doGet as
 * well. doPost turns up to ten typed form arguments into an ArgArray, performs the requested
 * operation and prints the result as text.
 */
package net.java.valnelio.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.valnelio.common.exception.OpException;
import net.java.valnelio.common.fblock.Entity;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.SubscriberRegistry;
import net.java.valnelio.jmdi.fblock.FunctionBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;
import net.java.valnelio.jmdi.service.SubscriberPort;

/**
 * Servlet to perform object lookups and verification.
 * Shown as an example and does rudimentary servlet -like stuff.
 **/

public class ObjectRegistryServlet extends HttpServlet {

  static public boolean beenRun = false;

  /**
   * Initialization for servlet.
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  /**
   * Clean-up.
   */
  public void destroy() {
  }

  /**
   * doGet() - Process a get of the servlet.
   * 
   * Shows a menu, object details, or the contents of the object or
   * subscriber registry, depending on the "mode" parameter.
   * 
   * @param request
   *      The HttpRequest associated with the get
   * @param response
   *      The HttpResponse needed to generate the HTML page for the get
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    // Mode values are compared exactly and are case-sensitive. A value that matches no branch gets
    // only the page header and the closing html tag.
    String mode = request.getParameter("mode");

    PrintWriter out = null;

    NCAPBlock ncap = NCAPBlock.getNCAPBlock();

    response.setContentType("text/html");

    out = response.getWriter();

    out.println("<html><head><link rel=stylesheet type=\"text/css\" href=\"/general.css\"></head>"
        + "<body bgcolor=\"#C6aaC1\">");

    // If the attribute is absent, string concatenation puts the text null in front of each query
    // in the links.
    String page = (String) request.getAttribute("page");
    if (mode == null) {
      out.println("<h3>Menu of Choices</h3>");
      out.println("<ul>");
      out
          .println("<li>"
              + makeLink(page + "?mode=objects",
                  "List all objects in Object Registry")
              + "</li>");
      out
          .println("<li>"
              + makeLink(page + "?mode=subscribers",
                  "List all topics in Subscriber Registry") + "</li>");
      out
          .println("<li>"
              + makeLink(page + "?mode=servers",
                  "NCAP.GetNetworkVisibleServerObjects") + "</li>");
      out.println("</ul>");
      // Returning here means the closing html tag at the end of the method is not written for the
      // menu.
      return;
    } else if (mode.compareTo("id") == 0) {
      String name = request.getParameter("name");
      // Without a name the page stops after its header. A name the registry does not know produces
      // no detail section and falls through to the closing tag.
      if (name != null) {
        Object obj = ncap.lookupObject(name);
        if (obj != null) {
          out.println("<h3>Details on ObjectName " + name + "</h3>");
          // An Entity supplies its id (through toString), instance name, owning block and
          // description. Any other object gets blank placeholders and only its class.
          if (obj instanceof Entity) {
            Entity target = (Entity) obj;
            out.println("ObjectID = " + target + "<br>");
            out.println("ObjectName = " + target.getInstanceName() + "<br>");
            out.println("OwningBlock = "
                + target.getOwningBlockObjectName() + "<br>");
            out.println("ClassName = "
                + target.getClass() + "<br>");
            out.println("Description = " + target.getDescription() + "<br>");
          } else {
            out.println("ObjectID = <br>");
            out.println("ObjectName = " + name + "<br>");
            out.println("OwningBlock = <br>");
            out.println("ClassName = "
                + obj.getClass() + "<br>");
            out.println("Description = <br>");
          }
          // This check is separate from the Entity check, so an object can show both its details
          // and its operations.
          if (obj instanceof FunctionBlock) {
            FunctionBlock f = (FunctionBlock) obj;
            ArgArray result = f.getEntityMetaData();
            // The metadata's "operations" vector holds the operation names. Each becomes a link of
            // the form /rest?object=<instance>&method=<op>.
            Vector v = (Vector) result.get("operations");
            int max = v.size();
            // An empty operations list prints no heading at all.
            if (max > 0) {
              out.println("<b>Operations</b><br>");
              for (int i = 0; i < max; i++) {
                out.println("&nbsp;&nbsp;&nbsp; " + "<a href=\"/rest?object="
                    + f.getInstanceName() + "&method=" + v.elementAt(i)
                    + "\">" + v.elementAt(i) + "</a><br>");
              }
            }
          }
        }
      } else {
        return;
      }
    }
    // Print Object Registry contents
    else if (mode.compareTo("objects") == 0) {
      // Keys are registered names. Each one is looked up again so its object's toString can fill
      // the middle column.
      Hashtable objects = ncap.getAllObjectsMap();
      long milli;

      milli = System.currentTimeMillis();
      out
          .println("<table width=80% class=\"outline\"><tr><td colspan=3 class=\"title\">Object Registry Contents     "
              + new Date(milli)
              + "</td>"
              + "</tr><tr class=\"space\"><td>&nbsp;</td></tr><tr><td>");
      out
          .println("<tr class=\"row0\"><th>ObjectID</th><th>Class</th><th>Object Name</th></tr>");
      int row = 0;
      for (Enumeration it = objects.keys(); it.hasMoreElements();) {
        String name = (String) it.nextElement();
        Object target = ncap.lookupObject(name);
        out.println("<tr class=\"row" + (row++ % 2)
            + "\">");
        // The first and third cells both link the name to its mode=id details page.
        out.print("<td><a href=\"" + page + "?mode=id&name=" + name
            + "\">" + name + "</a></td>");
        out.print("<td>" + target + "</td>");
        out.print("<td><a href=\"" + page + "?mode=id&name=" + name
            + "\">" + name + "</a></td>");
        out.println("</tr>");
      }
      out.println("</td></tr></table></table>");
    }
    // Print Subscriber Registry contents - all User Topics to be found here.
    else if (mode.compareTo("subscribers") == 0) {
      SubscriberPort starget;
      SubscriberRegistry sreg = SubscriberRegistry.getSubscriberRegistry();
      Vector sobjects = sreg.getAllSubscriberPorts();
      int smax = sobjects.size();

      out.println("<h3>Listing all subscriptions...</h3>");

      long milli;
      milli = System.currentTimeMillis();
      out
          .println("<table width=80% class=\"outline\"><tr><td colspan=3 class=\"title\">Subscriber Registry Contents     "
              + new Date(milli)
              + "</td>"
              + "</tr><tr class=\"space\"><td>&nbsp;</td></tr><tr><td>");
      out
          .println("<tr class=\"row0\"><th>Topic</th><th>SubscriberID</th><th>SubscriberObject</th></tr>");
      int row = 0;
      for (int i = 0; i < smax; i++) {
        starget = (SubscriberPort) sobjects.elementAt(i);
        try {

          // If the qualifier lookup throws OpException, the port is skipped before its row is
          // opened, so the stripe counter is not advanced.
          String qualifier = starget.getSubscriptionQualifier();
          out.println("<tr class=\"row" + (row++ % 2)
              + "\">");
          out.println("<td>" + qualifier
              + "</td>");
          out.println("<td>" + starget + "</td>");
          // The port's description is used as the lookup name, so the link resolves only when that
          // description is also a registered name.
          out.print("<td><a href=\"" + page + "?mode=id&name="
              + starget.getDescription() + "\">"
              + starget.getDescription() + "</a></td>");
          out.println("</tr>");

        }
        catch (OpException e) {
          continue;
        }

      }
      out.println("</table>");
    }
    // Print the names of the NCAP's network visible server objects
    else if (mode.compareTo("servers") == 0) {
      try {
        // The operation takes an empty ArgArray; its "result" vector is read as a list of object
        // names.
        Vector servers = ncap.perform(NCAPBlock.OpIdGetNetworkVisibleServerObjects,
            new ArgArray()).getVector("result");
        out
            .println("<table width=80% class=\"outline\"><tr><td class=\"title\">Network Visible Server Objects     "
                + new Date(System.currentTimeMillis()) + "</td></tr>");
        for (int i = 0; i < servers.size(); i++) {
          out.println("<tr class=\"row" + (i % 2) + "\"><td>"
              + makeIDLink(page + "?mode=id&name=", (String) servers.elementAt(i))
              + "</td></tr>");
        }
        out.println("</table>");
      } catch (Exception e) {
        // Failures are printed into the page as a stack trace instead of producing an error
        // status.
        e.printStackTrace(out);
      }
    }
    out.println("</html>");
  }

  /**
   * Appends the name to a prefix href. For example, ("/x?mode=id&name=", "Foo") gives <a
   * href="/x?mode=id&name=Foo">Foo</a>; a null name gives the plain text Null.
   */
  protected String makeIDLink(String href, String name) {
    if (name == null)
      return "Null";
    return "<a href=\"" + href + name + "\">" + name
        + "</a>";
  }

  /**
   * The href is used as given and the name becomes the link text; a null name returns the plain
   * text Null with no link.
   */
  protected String makeLink(String href, String name) {
    if (name == null)
      return "Null";
    return "<a href=\"" + href + "\">" + name + "</a>";
  }

  protected void doPost(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {

    PrintWriter out = null;

    response.setContentType("text/html");

    out = response.getWriter();

    String object = request.getParameter("Object");
    String opID = request.getParameter("OpID");
    // Parameter names are 1-based (value1, type1, name1) and array slots are 0-based, with room
    // for at most ten arguments.
    String[] names = new String[10];
    String[] values = new String[10];
    String[] types = new String[10];
    int count = 0;
    boolean finished = false;
    // Scanning stops at the first missing or empty value. If value1 and value2 are set and value3
    // is empty, count is 2 and value4 is ignored even when present.
    while ((!finished) && (count < 10)) {
      String index = "value" + (count + 1);
      values[count] = request.getParameter(index);
      if (values[count] == null
          || (values[count].compareTo("")) == 0) {
        finished = true;
      } else {
        types[count] = request.getParameter("type" + (count + 1));
        names[count] = request.getParameter("name" + (count + 1));
        count++;
      }

    } // end testing for arguments

    // Checked after the scan; if Object or OpID is missing, the response is empty apart from its
    // content type.
    if ((object == null) || (opID == null)) {
      return;
    }

    ArgArray input = new ArgArray();
    ArgArray output = new ArgArray();
    // construct the proper objects
    for (int i = 0; i < count; i++) {
      // The type name picks the wrapper class, and an argument with an unrecognised type is
      // dropped. A value that does not parse throws NumberFormatException here, before any output,
      // and the exception leaves doPost.
      if (types[i].compareTo("String") == 0) {
        input.put(names[i], values[i]);
      } else if (types[i].compareTo("Integer32") == 0) {
        input.put(names[i], Integer.valueOf(values[i]));
      } else if (types[i].compareTo("Integer16") == 0) {
        input.put(names[i], Short.valueOf(values[i]));
      } else if (types[i].compareTo("Integer8") == 0) {
        input.put(names[i], Byte.valueOf(values[i]));
      } else if (types[i].compareTo("Float32") == 0) {
        input.put(names[i], Float.valueOf(values[i]));
      }
    } // end for

    out.println("<html><body bgcolor=\"#C6EEC1\"><pre>");
    try {
      // A missing object or a failed operation prints its stack trace inside the pre block. output
      // then stays the empty ArgArray created above, and its toString is printed next.
      output = ((FunctionBlock) NCAPBlock.getNCAPBlock().lookupObject(object))
          .perform(opID, input);
    } catch (Exception e) {
      e.printStackTrace(out);
    }
    out.println(output.toString());
    out.println("</pre></body></html>");

  }

}
