/*
 * Prepares each HTTP session and request before the servlets run. On a request without a session,
 * it creates one and stores the NCAPBlock, the user block, the map of all registered objects, the
 * context path and a fixed admin identity. On every request it stores the URL path as the "page"
 * attribute, which ObjectRegistryServlet uses to build its links. It then passes the request down
 * the chain, logging the start and finish around it when level 3 logging is enabled.
 */
package net.java.valnelio.servlets;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.java.valnelio.common.util.Log;
import net.java.valnelio.jmdi.fblock.NCAPBlock;
import net.java.valnelio.jmdi.fblock.UserBlock;

public class SessionSetupFilter implements Filter {

  static public final String NCAPBLK = "ncapBlk";
  static public final String USERBLK = "userBlk";
  static public final String BLOCKS = "blocks";
  private static Log log = Log.getLogger("net.java.valnelio.servlets.LoginFilter");

  public void init(FilterConfig config) throws ServletException {
  }

  public void doFilter(ServletRequest sreq, ServletResponse sresp,
                       FilterChain fc) throws IOException, ServletException {
    HttpServletRequest req = (HttpServletRequest) sreq;
    // Passing false leaves existing sessions untouched, so the setup below runs once per session.
    HttpSession sess = req.getSession(false);
    if (sess == null) {

      sess = req.getSession(true);

      // place the NCAPBlock and UserBlock in session
      NCAPBlock ncap = NCAPBlock.getNCAPBlock();
      sess.setAttribute(NCAPBLK, ncap);
      UserBlock userBlk = (UserBlock) ncap.lookupObject("User");
      sess.setAttribute(USERBLK, userBlk);
      Map allBlocks = ncap.getAllObjectsMap();
      sess.setAttribute(BLOCKS, allBlocks);
      sess.setAttribute("contextPath", req.getContextPath());
      
      // The uid stays 0 when the admin lookup throws. Either way, every new session is marked as
      // user admin with admin rights.
      long uid = 0;
      String userName = "admin";
      try {
        uid = userBlk.getIdByName(userName);
      } catch (Exception e) {
      }
      sess.setAttribute("uid", new Long(uid));
      sess.setAttribute("userName", userName);
      sess.setAttribute("isAdmin", Boolean.TRUE);
      sess.setAttribute("securityGroup", userName);
      sess.setAttribute("orgGroup", userName);

    }
    // Store the path of the request.
    URL reqUrl = new URL(req.getRequestURL().toString());
    String path = reqUrl.getPath();
    if (path == null) {
       path = "";
    }
    req.setAttribute("page",path);

    // now continue with the processing
    if (log.isLoggable(3)) {
       // getRequestURL returns a fresh buffer, so appending the query string does not change the
       // request.
       StringBuffer reqUrlBuf = req.getRequestURL();
       String query = req.getQueryString();
       if (query != null) {
          reqUrlBuf.append("?"+query);
       }
       log.info("Starting Thread:"+Thread.currentThread().getName()+"; request="+reqUrlBuf.toString()+"; time="+ (new Date()));
       fc.doFilter(sreq, sresp);
       log.info("Finishing Thread:"+Thread.currentThread().getName()+"; request="+reqUrlBuf.toString()+"; time="+ (new Date()));
    } else {
       fc.doFilter(sreq, sresp);
    }
  }

  public void destroy() {
  }
}
