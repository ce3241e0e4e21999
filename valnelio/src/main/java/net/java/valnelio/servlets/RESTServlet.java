package net.java.valnelio.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.ArgXmlConverter;
import net.java.valnelio.jmdi.fblock.FunctionBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;

/**
 * Servlet to perform REST service like access to the objects in the measurement
 * apparatus. See ArgXmlConverter class for details on how the data is marshaled
 * into XML.
 *
 */

public class RESTServlet extends HttpServlet {

  // Connection to the In-Process NCAP broker
  static NCAPBlock ncap;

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
   * Process a get of the servlet.
   *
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
   *
   * Looks up the named object and invokes the named method on it, writing the
   * result as XML.
   *
   *
   * Requirements: HTTP request contains the following parameters: object
   * method
   *
   * HTTP request contains the following optional parameters: p0 String to use
   * as first parameter p1 String to use as second parameter p2 String to use as
   * third parameter ...
   *
   * @param request
   *          The HttpRequest associated with the post
   * @param response
   *          The HttpResponse needed to generate the XML for the post
   */

  protected void doPost(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
    Vector input = new Vector();
    ArgArray retarg = null;

    // return data for the REST web service.
    PrintWriter out = null;
    response.setContentType("text/xml");
    out = response.getWriter();

    String objname = request.getParameter("object");
    String method = request.getParameter("method");

    // nothing is written unless both object and method are given
    if ((objname != null) && (method != null)) {
      // Let's grab all the parameters
      String[] parms = new String[10];
      // get parameter list.
      for (int i = 0; i < 10; i++) {
        String search = "p" + i;
        parms[i] = request.getParameter(search);
        if (parms[i] != null) {
          input.addElement(parms[i]);
        }
      }
      System.out.println("INargs = " + input);
      ArgArray args = new ArgArray();
      args.put("arg1", input);

      // perform the operation
      try {
        if (ncap == null) {
          ncap = NCAPBlock.getNCAPBlock();
        }
        FunctionBlock obj = (FunctionBlock) ncap
            .lookupObject(objname);
        if (objname.compareTo("NCAP") == 0) {
          retarg = ncap.perform(method, args);
          System.out.println(retarg);
          out.println(new String(ArgXmlConverter.encodeToXml(retarg)));
        } else if (obj != null) {
          retarg = obj.perform(method, args);
          Object v = retarg.get("result");
          System.out.println(v);
          out.println(new String(ArgXmlConverter.encodeToXml(v)));
        } else
          out
              .println("<?xml version=\"1.0\" ?><argArray><arg>null</arg></argArray>");
      } catch (Exception e) {
        e.printStackTrace();
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
      }
    }

  } // end of doPost
} // end of Class RESTServlet
