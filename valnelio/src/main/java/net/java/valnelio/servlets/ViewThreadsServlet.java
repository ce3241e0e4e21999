/*
 * Renders an HTML page listing every live JVM thread from the platform ThreadMXBean, with CPU and
 * user time, blocked and waited counts, state and lock. The viewer can switch CPU-time and
 * contention monitoring on or off and pick threads whose backtraces to show. The page is a
 * self-submitting form whose hidden doChecks field marks a submission. On that request doPost
 * applies the checkbox settings to the bean, reads the backtrace depth and the selected thread
 * ids, then redraws the table. GET and POST take the same path, and between requests only the
 * monitoring flags held by the JVM bean persist.
 */
package net.java.valnelio.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewThreadsServlet extends HttpServlet
{
    /**
     * Initialize the servlet.
     */
    public void init(ServletConfig conf) throws ServletException
    {
        // Passing the config to the superclass keeps getServletConfig and the other GenericServlet
        // accessors working.
        super.init(conf);
    }
    
    /**
     * Handle GET the same way as POST.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // The rendered form sets no method, so browsers submit it as GET; routing GET here sends
        // the submission to the same handler.
        doPost(request, response);
    }

    /**
     * List the current threads.
     * The user can perform some limited actions on the threads.
     * The POST method used to handle the followup.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
         throws IOException
    {
        PrintWriter out = resp.getWriter();
        // The platform thread bean is shared by the whole JVM, so enabling or disabling monitoring
        // here affects every other user of it.
        ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();
        // Default backtrace depth, used on the first visit and whenever the submitted btLength is
        // not a valid integer.
        int btLength = 20;
        // Holds the ids of ticked threads as Long objects, so contains() matches the Long built
        // from each thread id below.
        List viewStackList = new ArrayList();
        
        // These headers stop browsers and proxies from caching the page, so each load shows the
        // threads as they are now.
        resp.setHeader("pragma", "no-cache");
        resp.setHeader(
            "Cache-control", "no-cache, no-store, must-revalidate");
        resp.setHeader("Expires","01 Apr 1995 01:10:10 GMT");

        // See if we are really taking action
           if (req.getParameter("doChecks") != null) {
            // Only a form submission carries doChecks, so a first visit leaves the bean's settings
            // as they are. A submitted value such as ' 50 ' is trimmed and becomes 50, while 'abc'
            // keeps 20.
            String btLenStr = req.getParameter("btLength");
            if (btLenStr != null) {
                try {
                    btLength = Integer.parseInt(btLenStr.trim());
                } catch (NumberFormatException e) {
                    // keep the default length
                }
            }
            
            String cpuTimeParm = req.getParameter("isThreadCpuTimeEnabled");
            // Unticked checkboxes are absent from the request, so a missing parameter switches the
            // feature off rather than leaving it unchanged.
            tmxb.setThreadCpuTimeEnabled(cpuTimeParm != null);
            String contentionParm = 
                req.getParameter("isThreadContentionMonitoringEnabled");
            tmxb.setThreadContentionMonitoringEnabled(contentionParm != null);
            
            // Get the state of the current requested stacks.
            String vsArr[] = req.getParameterValues("viewStack");
            if (vsArr != null) {
                for (int i = 0; i < vsArr.length; i++) {
                    String vsId = vsArr[i];
                    viewStackList.add(new Long(vsId));
                }
            }            
        }

        out.println(
           "<html><head>" +
           "<link rel=stylesheet type=\"text/css\" href=\"/general.css\">" +
           "</head>" +
           "<body>");
 
        // The form submits back to whatever path was stored in the request's page attribute by the
        // code that dispatched here.
        String page = (String)req.getAttribute("page");
        out.println("<form action='" + page + "'>");
        out.println("<input type='hidden' name='doChecks' value='true'>");
        out.println("<table width=100% class=\"outline\">" +
           "<tr><td colspan='2' class=\"title\">Thread List</td></tr>");
        out.println("<tr class='row0'><td nowrap align='right' width='0%'>" +
                    "Length of backtrace to display</td>");
        out.println(
           "<td width='100%'><input type='text' name='btLength' value='" + 
                btLength + "'></td></tr>");

        out.println(
           "<tr class='row1'>" +
           "<td nowrap align='right' width='0%'>ThreadCpuTimeSupported</td>");
        out.println(
           "<td width='100%'>" +
           (tmxb.isThreadCpuTimeSupported() ? "true": "false") + "</td></tr>");
        out.println(
           "<tr class='row0'>" + 
           "<td nowrap align='right' width='0%'>ThreadCpuTimeEnabled</td>");
        out.println(
           "<td width='100%'>" +
           "<input type='checkbox' name='isThreadCpuTimeEnabled' " + 
           (tmxb.isThreadCpuTimeEnabled() ? "checked" : "") +
           "></td></tr>");
    
        out.println(
           "<tr class='row1'>" +
           "<td nowrap align='right' width='0%'>" + 
           "ThreadContentionMonitoringSupported</td>");
        out.println(
           "<td width='100%'>" +
           (tmxb.isThreadContentionMonitoringSupported() ? 
                "true": "false") + "</td></tr>");
        out.println(
           "<tr class='row0'>" + 
           "<td nowrap align='right' width='0%'>" +
           "ThreadContentionMonitoringEnabled</td>");
        out.println(
           "<td width='100%'>" +
           "<input type='checkbox' name='isThreadContentionMonitoringEnabled' " +
               (tmxb.isThreadContentionMonitoringEnabled() ? "checked" : "") +
         "></td></tr>");

        out.println("<tr class='row1'><td>&nbsp;</td>" +
                    "<td><input type='submit'><input type='reset'></td></tr>");

        out.println("<tr class='space'><td colspan='2'>&nbsp;</td></tr>");
        out.println("<tr><td colspan='2'>" + 
   "<table width=100% class=\"inner\">" +
     "<tr><th colspan='2'>Name</th><th>Id</th><th>Status<br>(lock)</th>" + 
         "<th>Time<br>(user)</th><th>FunctionBlock cnt<br>(time)</th>" + 
         "<th>Wait cnt<br>(time)</th></tr>");
        // The id list is a snapshot; a thread may end before its info is read below.
        long threads[] = tmxb.getAllThreadIds();
        int tCnt = threads.length;
        // Id of the thread serving this request, used to tag its own row as Current.
        long curId = Thread.currentThread().getId();
        
        // Get a list of dead locks.
        List deadList = new ArrayList(); 
        // Deadlocks are searched only while contention monitoring is on, so with it off no row is
        // highlighted; the bean returns null when it finds no deadlock.
        if (tmxb.isThreadContentionMonitoringEnabled()) {            
            long deadlocked[] = tmxb.findMonitorDeadlockedThreads();
            if (deadlocked != null) {
                for (int i = 0; i < deadlocked.length; i++) {
                    long dId = deadlocked[i];
                    deadList.add(new Long(dId));
                }
            }
        }
        
        // Iterate over the threads
        for (int i = 0; i < tCnt; i++) {
            long tId = threads[i];
            boolean isDead = deadList.contains(new Long(tId));
            // This call asks for no stack frames, and it returns null for a thread that is no
            // longer alive.
            ThreadInfo tInfo = tmxb.getThreadInfo(tId);
            if (tInfo == null) {
                continue;   // the thread has ended
            }
            String name = tInfo.getThreadName();
            String objId = "" + tId;
            String isAlive = 
                    (tInfo.isSuspended() ? "Suspended " : "Alive ");
            String status = tInfo.getThreadState().toString();
            String current = (tId == curId ? " Current" : "");
            // CPU and user times come back in nanoseconds and are shown as seconds, e.g.
            // 2500000000 becomes 2.5. When CPU time measurement is disabled the bean returns -1,
            // which prints as -1.0E-9.
            String tTime = 
                (tmxb.getThreadCpuTime(tId) / 1000000000.0) +
                "<br>(" +
                (tmxb.getThreadUserTime(tId) / 1000000000.0) +
                ")";
            String tBlocks = 
                tInfo.getBlockedCount() + 
                "<br>(" +
                (tInfo.getBlockedTime() / 1000000000.0) +
                ")";
            String tWaits =
                tInfo.getWaitedCount() +
                "<br>(" +
                (tInfo.getWaitedTime() / 1000000000.0) +
                ")";
            // The lock name is present only while the thread is blocked on or waiting for an
            // object, and is then appended beneath the state.
            String tLock = tInfo.getLockName();
            if (tLock != null) {
                status += "<br>(" + tLock + ")";
            }
                        
            // Row shading alternates on the index into the id array, so a skipped ended thread
            // leaves two neighbouring rows with the same class.
            out.print("<tr class='row" + (i % 2 == 1 ? "1" : "0") +"'");
            // Threads caught in a monitor deadlock are drawn in red.
            if (isDead) {
                out.print(" style='color: #cc3300'");
            }
            out.println(">");
            out.print("<td><input type='checkbox' name='viewStack' value='" 
                + tId + "'");
            // Re-ticking previously selected threads keeps the selection across submissions.
            if (viewStackList.contains(new Long(tId))) {
                out.print(" checked");
            }
            out.println("></td>");
            out.println(new StringBuilder()
                .append("<td>").append(name).append("</td>")
                .append("<td>").append(objId).append("</td>")
                .append("<td>").append(isAlive)
                .append(status)
                .append(current)
                .append("</td>")
                .append("<td>").append(tTime).append("</td>")
                .append("<td nowrap>")
                .append(tBlocks)
                .append("</td>")
                .append("<td nowrap>")
                .append(tWaits)
                .append("</td>")
                .append("</tr>").toString());
                
            // Was a back trace requested
            if (viewStackList.contains(new Long(tId))) {
                // A second query fetches up to btLength frames. The thread can end between the two
                // calls, so a null result prints an empty trace.
                tInfo = tmxb.getThreadInfo(tId, btLength);
                StackTraceElement[] bt = (tInfo == null) ? new StackTraceElement[0] : tInfo.getStackTrace();
                out.println(new StringBuilder()
                    .append("<tr class='row")
                    .append(i % 2 == 1 ? "1" : "0")
                    .append("'>")
                    .append("<td nowrap style='width: 0%'>&nbsp;&nbsp;</td>")
                    .append("<td style='width: 100%' colspan='6'>").toString());
                for (int j = 0; j < bt.length; j++) {
                    StackTraceElement se = bt[j];
                    out.println(se.toString() + "<br>");
                }
                out.println("</td></tr>");
            }
        }
    
        out.println("</table>" +
           "<input type='submit'><input type='reset'></tr></td></table>");
        out.println("</form>");
        out.println("</body></html>");
    }
}
