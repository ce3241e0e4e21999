/*
 * Streams a JPEG chart of one measurement's data. doPost, which GET also uses, resolves the server
 * data block on first use, lets the request through only if the measurement is public or the
 * session user is an admin, its owner or in the owner's orgGroup, then derives the time window and
 * image size from parameters and asks JFreeChartBlock to draw a histogram or a measurement plot. A
 * failed permission check answers 403 and a drawing failure answers 500.
 */
package net.java.valnelio.servlets;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.Log;
import net.java.valnelio.jmdi.fblock.JFreeChartBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;
import net.java.valnelio.jmdi.fblock.ServerDataInterface;
import net.java.valnelio.jmdi.fblock.UserBlock;

import org.jfree.chart.ChartUtilities;

/**
 * Servlet that will return a jpeg image of a chart
 * that will display the measurements of a measurement id
 */
@SuppressWarnings("serial")
public class JFreeChartServlet extends HttpServlet {
    private static Log log = 
            Log.getLogger("net.java.valnelio.common.util.JFreeChartServlet");
    /**
     * Block references are held in static fields and looked up on first use, so every instance of
     * the servlet shares them.
     */
    private static UserBlock userBlk;
    private String serverDataBlkName;
    private static ServerDataInterface svrDataBlk = null;
    public static final String JPEG_MIME_TYPE = "image/jpeg";

    /** Initialization of the servlet
     * initialize the server data block name for looking up measurement URLs
     *
     * @param conf ServletConfig of the container servlet
     */
    public void init(ServletConfig conf) throws ServletException {
        super.init(conf);
        // Names the server data block that resolves measurement ids and metadata.
        serverDataBlkName = conf.getInitParameter("serverDataBlock");
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        doPost(request, response);
    }

    /**
     * Handle the HTTP POST request.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        int x = 0;
        int y = 0;
        int uid = -1;


        if (svrDataBlk == null) {
            svrDataBlk = (ServerDataInterface)
                    NCAPBlock.getNCAPBlock().lookupObject(serverDataBlkName);
        }

        response.setHeader("pragma", "no-cache");
        response.setHeader("Cache-control",
                "no-cache, no-store, must-revalidate");
        response.setHeader("Expires","01 Apr 1995 01:10:10 GMT");

        // Look up block to create the chart images
        JFreeChartBlock block = (JFreeChartBlock) 
                NCAPBlock.getNCAPBlock().lookupObject("JFreeChartBlock");

        // Get parameters
        long mid = Long.parseLong(request.getParameter("mid"));
        String title = request.getParameter("title");
        String vLabel = request.getParameter("vlabel");
        String hLabel = request.getParameter("hlabel");
        String startStr = request.getParameter("start");
        String stopStr = request.getParameter("stop");
        String xStr = request.getParameter("x");
        String yStr = request.getParameter("y");
        String function = request.getParameter("function");
        String timeStr = request.getParameter("time");
        String type = request.getParameter("type");

        // check user permissions
        try {
            // The measurement's URL identifies the probe whose owner is checked below.
            String measUrl = svrDataBlk.getMeasId(mid);

            ArgArray measProps = svrDataBlk.getMeasMetadata(mid);
            String measIsPublic = measProps.getString("isPublic");
            // Unless the metadata's isPublic is the string true in any case, the session's uid is
            // required; any exception here, including a missing session attribute, becomes a
            // refusal in the catch.
            if (measIsPublic == null ||
                    !Boolean.parseBoolean(measIsPublic)) {

                uid = ((Number)request.getSession().getAttribute("uid")).intValue();
                Boolean isAdmin = (Boolean)request.getSession().getAttribute("isAdmin");

                if (userBlk == null) {
                    userBlk = (UserBlock) 
                            NCAPBlock.getNCAPBlock().lookupObject("User");
                }
                
                long measOwner = userBlk.getUserIdFromProbeName(measUrl);
                String userGrp  = userBlk.getAttr(uid, "orgGroup");
                String measGrp  = userBlk.getAttr(measOwner, "orgGroup");

                // Access is granted to an admin, to the owner, or to a user whose orgGroup equals
                // the owner's.
                if (!isAdmin && uid != measOwner && !userGrp.equals(measGrp)) {
                    throw new Exception("Invalid mid (" + mid + "/" + measGrp +
                            "/" + userGrp + ") for this user " + uid + 
                            "/" + measOwner);
                } 
            }
        } catch (Throwable e) {
            // Throwable is caught so that every failure in the check gives 403.
            log.log(1, "Unable to verify user for graph request", e);
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Set defaults
        title = (title != null) ? title : "Default Title";
        hLabel = (hLabel != null) ? hLabel : "Time";
        vLabel = (vLabel != null) ? vLabel : "Y Axis";
        function = (function != null) ? function : "AVERAGE";
        // Width and height default to 600 by 400 pixels.
        x = (xStr != null) ? Integer.parseInt(xStr) : 600;
        y = (yStr != null) ? Integer.parseInt(yStr) : 400;

        long start, stop;
        // time sets a window of that many seconds ending now: at 1000000600 ms, (ms+500)/1000
        // rounds to stop 1000001, and time=3600 gives start 996401. A time of -1 means the
        // explicit start and stop are used instead.
        if (timeStr != null  && !timeStr.equalsIgnoreCase("-1")) {
            long time = Long.parseLong(timeStr);
            stop = (System.currentTimeMillis() + 500) / 1000;
            start = stop - time;
        } else if (startStr != null && stopStr != null) {
            start = Long.parseLong(startStr);
            stop = Long.parseLong(stopStr);
        } else {
            // With neither kind of window given, nothing is written to the response.
            return;
        }

        // By default, we will output a graph.
        if (type == null) {
            type = "graph";
        }
        BufferedImage image = null;

        try {
            // Only the exact type histogram draws a histogram; any other value draws the
            // measurements.
            if (type.compareTo("histogram") == 0) {
                image = block.drawHistogram(
                        mid, title, vLabel, hLabel, x, y, start, stop);
            } else {
                image = block.drawMeasurements(
                        mid, title, vLabel, hLabel, x, y, start, stop);
            }

        } catch (Exception e) {
            log.log(1, "Error creating graph", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        try {
            response.setContentType(JPEG_MIME_TYPE);
            OutputStream out = response.getOutputStream();

            // The chart is encoded as JPEG straight into the response stream, matching the content
            // type set above.
            ChartUtilities.writeBufferedImageAsJPEG(out, image);

            out.close();

        } catch (Exception e) {
            log.log(1, "Error outputing graph", e);
        }
    }
}
