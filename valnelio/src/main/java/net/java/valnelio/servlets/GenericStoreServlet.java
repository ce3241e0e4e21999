/*
 * Serves an admin-only HTML interface for browsing and editing the store blocks registered with
 * the NCAP block. Every request goes through doPost, which answers 403 unless the session holds a
 * true isAdmin flag, then routes on the blk and cmd parameters and on the name of the submit
 * button that was pressed. With no blk it lists the blocks; otherwise an add, update, delete,
 * properties or attributes action runs, or the block's table is shown. Handlers that change the
 * store record a status message and pass it to doView or viewAttrs, so the outcome appears above
 * the refreshed page. Every form posts back to the URL held in the request attribute page, and
 * block names, entry names and attribute values pass through escapeHtml before being written.
 */
package net.java.valnelio.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.ArgXmlConverter;
import net.java.valnelio.common.util.Log;
import net.java.valnelio.jmdi.fblock.GenericArgArrayStoreBlock;
import net.java.valnelio.jmdi.fblock.GenericStoreBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;

/**
 * Servlet for viewing/editing generic store blocks
 */
@SuppressWarnings(value = {"deprecation", "unchecked"})
public class GenericStoreServlet extends HttpServlet {

    private static final long serialVersionUID = -4897154366324198174L;
    private static Log log = Log.getLogger("net.java.valnelio.servlets.GenericStoreServlet");

    ServletContext sc;

    /**
     * Init containing servlet context
     *
     * @param conf ServletConfig
     * @throws ServletException
     */
    public void init(ServletConfig conf) throws ServletException {
        sc = conf.getServletContext();
    }

    /**
     * Handle GET request
     *
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @throws ServletException, IOException
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // GET and POST share one handler, so the list page's GET forms and the edit pages' POST
        // forms reach the same dispatch.
        doPost(req, resp);
    }

    /**
     * Handle POST request
     *
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @throws ServletException, IOException
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Caching is disabled so that each page shows the store's current contents after an edit;
        // the Expires value is a fixed past date.
        resp.setHeader("pragma", "no-cache");
        resp.setHeader("Cache-control",
                "no-cache, no-store, must-revalidate");
        resp.setHeader("Expires","01 Apr 1995 01:10:10 GMT");

        // Try to lookup the isAdmin property
        Boolean isAdmin = (Boolean)req.getSession().getAttribute("isAdmin");
        // A missing attribute is treated the same as false, so a session that never set isAdmin
        // gets 403 before any block is looked up.
        if (isAdmin == null || !isAdmin) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String blkName = req.getParameter("blk");
        // Without a blk parameter the block list is shown and cmd is ignored.
        if (blkName == null) {
            showAllBlocks(req, resp);
        } else {
            // The lookup result is cast to GenericStoreBlock, so blk must name a block of that
            // kind.
            GenericStoreBlock gsb = 
                    (GenericStoreBlock)NCAPBlock.getNCAPBlock().lookupObject(blkName);

            String cmd = req.getParameter("cmd");
            // A missing cmd defaults to view, which ends in the block's table unless a button
            // parameter selects another action.
            if (cmd == null) {
                cmd = "view";
            }
            log.info("cmd=" + cmd + " on blk=" + blkName);
            // Commands are matched by prefix, so for example cmd=viewX still takes the view
            // branch.
            if (cmd.startsWith("add")) {
                doAdd(gsb, req, resp);
            } else if (cmd.startsWith("view")) {
                String idStr = req.getParameter("id");
                // id stays -1 when the parameter is absent; a non-numeric value makes
                // Long.parseLong throw NumberFormatException.
                long id = -1;
                if (idStr != null) {
                    id = Long.parseLong(idStr);
                }
                // Each row form in doView holds several submit buttons, and the browser sends only
                // the one that was clicked, so its name picks the action; a submit with none of
                // these names, such as Back from the properties page, falls through to doView.
                if (req.getParameter("attrs") != null) {
                    doAttrs(null, gsb, id, req, resp);
                } else if (req.getParameter("props") != null) {
                    doProps(gsb, id, req, resp);
                } else if (req.getParameter("update") != null) {
                    doUpdate(gsb, id, req, resp);
                } else if (req.getParameter("delete") != null) {
                    doDelete(gsb, id, req, resp);
                } else {
                    doView(null, gsb, req, resp);
                }
            } else if (cmd.startsWith("attrs")) {
                // This branch serves the forms written by viewAttrs, whose hidden cmd is attrs;
                // doAttrs then applies update or delete according to the clicked button.
                String idStr = req.getParameter("id");
                long id = -1;
                if (idStr != null) {
                    id = Long.parseLong(idStr);
                }
                doAttrs(null, gsb, id, req, resp);
            } else {
                // Any other command prefix gets 404.
                resp.sendError(HttpServletResponse.SC_NOT_FOUND); 
            }
        }
    }

    /**
     * Output html header before writing to servlet output
     *
     * @param title String
     * @param resp HttpServletResponse
     * @throws Exception
     */
    private PrintWriter doHeader(String title, HttpServletResponse resp)
            throws Exception {
        // Obtains the response writer and writes the shared page head; callers write the body to
        // the returned writer and close the body and html tags themselves.
        PrintWriter out = resp.getWriter();
        out.println("<html>\n<head>\n<title>"+escapeHtml(title)+"</title>\n"
             + "<link rel=stylesheet type=\"text/css\" href=\"/general.css\">\n"
             + "</head>\n<body>");
        return out;
    }

    /**
     * Escape text for use in HTML content and quoted attribute values
     *
     * @param s String, may be null
     * @return escaped text, or null if s is null
     */
    private static String escapeHtml(String s) {
        // null input gives null rather than an empty string.
        if (s == null) {
            return null;
        }
        // Each of the five characters that are special in HTML text or in single- or double-quoted
        // attributes is replaced by its entity, e.g. a'b<c becomes a&#39;b&lt;c; an existing
        // entity such as &amp; is escaped again to &amp;amp;.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Show all generic store blocks registered in the NCAP
     *
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    private void showAllBlocks(HttpServletRequest req, HttpServletResponse resp) {
        try {
            PrintWriter out = doHeader("Generic Store Blocks", resp);
            out.println("<table width=80% class=\"outline\"><tr><td class=\"title\">"
                    + "Generic Store Blocks</td></tr>"
                    + "<tr class=\"space\"><td>&nbsp;</td></tr>"
                    + "<tr><td>");
            out.println("<table width=100% class=\"inner\">");
            out.println("<tr><th>Block Name</th><th></th></tr>");

            int row=0;
            // Every object registered with the NCAP block is scanned, and only GenericStoreBlock
            // instances are listed, in the order getAllObjects returns them.
            Vector allBlocks = NCAPBlock.getNCAPBlock().getAllObjects();
            // The form target comes from the request attribute page, not from a request parameter.
            String page = (String)req.getAttribute("page");
            Iterator it = allBlocks.iterator();
            while (it.hasNext()) {
                Object et = it.next();
                if (et instanceof GenericStoreBlock) {
                    GenericStoreBlock blk = (GenericStoreBlock)et;
                    String name = blk.getInstanceName();
                    // row%2 alternates 0 and 1, choosing the stripe class row0 or row1.
                    out.println("<tr class=\"row"+(row++%2)+"\">");
                    // Each block gets its own GET form that sends cmd=view and the block name with
                    // no action button, which leads through doPost to doView.
                    out.println("<form method='GET' action='"+page+"'>");
                    out.println("<td>"+escapeHtml(name)+"</td>");
                    out.println("<td nowrap>");
                    out.println("<input type='hidden' name='cmd' value='view'>");
                    out.println("<input type='hidden' name='blk' value='"+escapeHtml(name)+"'>");
                    out.println("<input type='submit' value='View' name='submit'>");
                    out.println("</td></form></tr>");
                }
            }
            out.println("</table></td></tr></table><p>&nbsp;</p>");
            out.println("</body></html>");
        } catch (Exception e) {
            // Failures are only logged; whatever was already written stays in the response.
            log.log(1, "Error listing GenericStoreBlocks", e);
        }
    }

    /**
     * View a single generic store block
     *
     * @param errMsg String
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    private void doView(String errMsg, GenericStoreBlock gsb, HttpServletRequest req, HttpServletResponse resp) {
        // Holds unknown until the block name is read, so the log message in the catch always has a
        // value.
        String blkName = "unknown";
        // Only array-valued stores offer the Properties button and the properties editor.
        boolean hasProps = (gsb instanceof GenericArgArrayStoreBlock);
        try {
            blkName = gsb.getInstanceName();
            log.info("Viewing block " + blkName);
            PrintWriter out = doHeader(gsb.getInstanceName(), resp);
            // verify asks for confirmation before a Delete submit; returning false from onClick
            // cancels the submission.
            out.println("<SCRIPT LANGUAGE=\"JavaScript\">\n" +
                        "function verify(pName) {\n" +
                        " if (confirm('OK to delete '+pName+'?')) {\n" +
                        "  return true\n" +
                        " }\n" +
                        " return false\n" +
                        "}\n" +
                        "</SCRIPT>");
            if (errMsg != null) {
                out.println("<h2>" + escapeHtml(errMsg) + "</h2>");
            }
            out.println("<table width=100% class=\"outline\"><tr><td class=\"title\">"
                    + escapeHtml(blkName) + "</td></tr>"
                    + "<tr class=\"space\"><td>&nbsp;</td></tr>"
                    + "<tr><td>");
            out.println("<table width=100% class=\"inner\">");
            out.println("<tr><th>id</th><th>Name</th><th>pid</th><th></th></tr>");

            int row=0;
            // getAll maps entry names to Long ids; copying the keys into a TreeSet lists the rows
            // sorted by name.
            ArgArray storeList = gsb.getAll();
            Set orderedList = new TreeSet(storeList.getHashtable().keySet());
            String page = (String)req.getAttribute("page");
            Iterator it = orderedList.iterator();
            while (it.hasNext()) {
                String name = (String)it.next();
                Long id = (Long)storeList.get(name);
                Long pid = gsb.getParentId(id);
                out.println("<tr class=\"row"+(row++%2)+"\">");
                // Each row is its own POST form: the editable newName and newPid sit beside hidden
                // oldName and oldPid, so doUpdate can tell which of the two changed.
                out.println("<form method='POST' action='"+page+"'>");
                out.println("<td>"+id+"</td>");
                out.println("<td><input type='text' size='50' name='newName' value='"+escapeHtml(name)+"'></td>");
                out.println("<td><input type='text' size='8' name='newPid' value='"+pid+"'></td>");
                out.println("<td>");
                out.println("<input type='hidden' name='cmd' value='view'>");
                out.println("<input type='hidden' name='blk' value='"+escapeHtml(blkName)+"'>");
                out.println("<input type='hidden' name='id' value='"+id+"'>");
                out.println("<input type='hidden' name='oldName' value='"+escapeHtml(name)+"'>");
                out.println("<input type='hidden' name='oldPid' value='"+pid+"'>");
                out.println("<input class='smallButton' type='submit' value='Update' " +
                        "name='update'>");
                out.println("<input class='smallButton' type='submit' value='Attributes' " +
                        "name='attrs'>");
                if (hasProps) {
                    out.println("<input class='smallButton' type='submit' value='Properties' " +
                        "name='props'>");
                }
                // The confirmation prompt shows the entry's original name from the hidden oldName
                // field.
                out.println("<input class='smallButton' type='submit' value='Delete' " +
                        "name='delete' onClick='return verify(this.form.oldName.value)'>");
                out.println("</td></form></tr>");
            }
            // Print add row
            out.println("<tr class=\"row"+(row++%2)+"\"><form method='POST' action='"+page+"'>");
            // The trailing row posts cmd=add, which doPost sends to doAdd with the typed name and
            // parent id.
            out.println("<td>Add</td>");
            out.println("<td><input type='text' size='50' name='newName'></td>");
            out.println("<td><input type='text' size='8' name='newPid'</td>");
            out.println("<td nowrap>");
            out.println("<input type='hidden' name='cmd' value='add'>");
            out.println("<input type='hidden' name='blk' value='"+escapeHtml(blkName)+"'>");
            out.println("<input class='smallButton' type='submit' value='Add Row' name='add'>");
            out.println("<form></td></tr>");
            out.println("</table></td></tr></table><p>&nbsp;</p>");
            out.println("</body></html>");
        } catch (Exception e) {
            log.log(1, "Error viewing GenericStoreBlock " + blkName, e);
        }
    }

    /**
     * Delete a single object in generic store
     *
     * @param id long
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    private void doDelete(GenericStoreBlock gsb, long id,
            HttpServletRequest req, HttpServletResponse resp) {
        String blkName = "unknown";
        String errMsg = null;
        try {
            blkName = gsb.getInstanceName();
            try {
                // A failed delete is logged and reported on the refreshed view rather than thrown;
                // the outer catch covers only errors from reading the name or rendering.
                gsb.delete(id);
                errMsg = "Delete Successful.";
            } catch (Exception e) {
                log.log(1, "Error deleting " + id + " from " + blkName, e);
                errMsg = "Delete failed.";
            }

            doView(errMsg, gsb, req, resp);
        } catch (Exception e) {
            log.log(1, "Error deleting " + id + " from " + blkName, e);
        }
    }

    /**
     * Update a single object in generic store
     *
     * @param id long
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    private void doUpdate(GenericStoreBlock gsb, long id,
            HttpServletRequest req, HttpServletResponse resp) {
        String blkName = "unknown";
        // All four values come from the row form written by doView.
        String newName = req.getParameter("newName");
        String oldName = req.getParameter("oldName");
        String newPidStr = req.getParameter("newPid");
        String oldPidStr = req.getParameter("oldPid");
        String errMsg = null;
        try {
            blkName = gsb.getInstanceName();
            // The entry is renamed only when the name differs from the hidden original; a rename
            // failure renders the table at once with its message and skips the parent change.
            if (!newName.equals(oldName)) {
                try {
                    gsb.rename(id, newName);
                    errMsg = "Update Successful.";
                } catch (Exception e) {
                    log.log(1, "Error renaming " + id + " from " + blkName, e);
                    errMsg = "Error during rename of " + oldName + " to " + newName;
                    doView(errMsg, gsb, req, resp);
                    return;
                }
            }
            try {
                // Both parent ids are parsed, and setParentId runs only when they differ, e.g.
                // oldPid 3 and newPid 7 moves the entry under 7; a blank or non-numeric value
                // lands in the catch as Error updating pid. If neither field changed, errMsg stays
                // null and the view shows no message.
                long newPid = Long.parseLong(newPidStr);
                long oldPid = Long.parseLong(oldPidStr);
                if (newPid != oldPid) {
                    gsb.setParentId(id, newPid);
                    errMsg = "Update Successful.";
                }
            } catch (Exception e) {
                log.log(1, "Error updating pid of " + id + " from " + blkName, e);
                errMsg = "Error updating pid";
            }

            doView(errMsg, gsb, req, resp);
        } catch (Exception e) {
            log.log(1, "Error updating " + id + " from " + blkName, e);
        }
    }

    /**
     * Update the properties of a single object in generic store
     *
     * @param id long
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    private void doProps(GenericStoreBlock gsb, long id,
            HttpServletRequest req, HttpServletResponse resp) {
        String blkName = "unknown";
        String newXml = req.getParameter("propXml");
        String errMsg = null;
        try {
            // The entry name is fetched for the editor's caption.
            String name = gsb.getNameById(id);
            blkName = gsb.getInstanceName();
            // Stores without array support get a message on the normal table view instead of the
            // editor.
            if (!(gsb instanceof GenericArgArrayStoreBlock)) {
                doView("Properties not supported for " + blkName, gsb, req, resp);
            } else {
                // propXml is present only when the editor itself was submitted; on first arrival
                // from the table it is absent and the stored value is loaded further down.
                if (newXml != null) {
                    try {
                        // errMsg is set before each step that can throw, so if a step fails the
                        // message left behind names it: invalid XML if decoding throws or returns
                        // null, update error if setArgArray throws.
                        errMsg = "<font color='red'><b>Update failed, "
                              + "invalid XML</b></font>";
                        GenericArgArrayStoreBlock gasb = 
                                (GenericArgArrayStoreBlock)gsb;
                        byte[] newXmlBytes = newXml.getBytes();
                        // The XML is decoded only to check it; the raw string, not the decoded
                        // object, is what setArgArray stores. getBytes uses the platform default
                        // charset.
                        Object props = ArgXmlConverter.decodeFromXml(newXmlBytes,
                                0, newXmlBytes.length);
                        if (props != null) {
                            errMsg = "<font color='red'><b>Error during update "
                                  + "of properties.</b></font>";
                            gasb.setArgArray(id, newXml);
                            errMsg = "Update of properties successful.";
                        }
                    } catch (Exception e) {
                        log.log(1, "Error updating properties of " 
                                + id + " from " + blkName, e);
                    }
                }

                PrintWriter out = doHeader(gsb.getInstanceName(), resp);
                GenericArgArrayStoreBlock gasb = (GenericArgArrayStoreBlock)gsb;
                // After a submit the text the user sent is shown again, even when it failed to
                // parse, so it can be corrected; otherwise the stored XML is loaded.
                if (newXml == null) {
                    newXml = gasb.getArgArrayString(id);
                }
                if (errMsg != null) {
                    // errMsg is written as is, because the messages above carry their own font and
                    // bold markup.
                    out.println("<h2>" + errMsg + "</h2>");
                }
                String page = (String)req.getAttribute("page");
                // The editor posts cmd=view with the props button, so doPost returns here; its
                // Back button matches no action name and so ends in doView.
                out.println("<form method='POST' action='"+page+"'>");
                out.println("<input type='hidden' name='cmd' value='view'>");
                out.println("<input type='hidden' name='blk' value='"+escapeHtml(blkName)+"'>");
                out.println("<input type='hidden' name='id' value='"+id+"'>");
                out.println("Enter/Update properties for " + escapeHtml(name) + ":<br>");
                out.println("<textarea name='propXml' rows=25 cols=80 class='code'>");
                if (newXml != null) {
                    out.println(escapeHtml(newXml));
                }
                out.println("</textarea><br>");

                out.println("<input type='submit' value='Update Properties' " +
                        "name='props'>");
                // Back button
                out.println("<input type='submit' value='Back' name='back'>");

                out.println("</form>");
                out.println("</body></html>");
            }
        } catch (Exception e) {
            log.log(1, "Error update properties of " + id + 
                    " from " + blkName, e);
        }
    }

    /**
     * update or create an attribute of an id in generic store
     *
     * @param errMsg String
     * @param gsb GenericStoreBlock
     * @param id long
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    private void doAttrs(String errMsg, GenericStoreBlock gsb, long id,
            HttpServletRequest req, HttpServletResponse resp) {
        String blkName = "unknown";
        try {
            blkName = gsb.getInstanceName();
            // The add row and every attribute row submit a button named update, so adding and
            // changing an attribute both go through setAttr; both name and value must be present.
            if (req.getParameter("update") != null) {

                String name = req.getParameter("name");
                String value = req.getParameter("value");
                log.info("Updating: id=" + id + "; name=" + name + "; value=" + value);
                if (name != null && value != null) {
                    gsb.setAttr(id, name, value);
                    errMsg = "Attribute updated.";
                }
            } else if (req.getParameter("delete") != null) {
                String name = req.getParameter("name");
                if (name != null) {
                    gsb.deleteAttr(id, name);
                    errMsg = "Attribute deleted.";
                }
            }
        } catch (Exception e) {
            log.log(1, "Exception modifying attributes: "
                    + blkName + "(" + id + ")", e);
            errMsg = "Attribute change failed.";
        }
        viewAttrs(errMsg, gsb, id, req, resp);
    }

    /**
     * Get attributes for an id in generic store
     *
     * @param errMsg String
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    private void viewAttrs(String errMsg, GenericStoreBlock gsb, long id,
            HttpServletRequest req, HttpServletResponse resp) {
        String blkName = "unknown";
        try {
            blkName = gsb.getInstanceName();
            // Attributes are fetched before the header, so a lookup failure is logged before any
            // HTML is written.
            ArgArray attrMap = gsb.getAllAttrs(id);
            log.info("Viewing Attributes of " + blkName + "(" + id + ")");
            PrintWriter out = doHeader(gsb.getInstanceName(), resp);
            out.println("<SCRIPT LANGUAGE=\"JavaScript\">\n" +
                        "function verify(pName) {\n" +
                        " if (confirm('OK to '+pName+'?')) {\n" +
                        "  return true\n" +
                        " }\n" +
                        " return false\n" +
                        "}\n" +
                        "</SCRIPT>");
            if (errMsg != null) {
                out.println("<h2>" + errMsg + "</h2>");
            }
            out.println("<table width=80% class=\"outline\"><tr><td class=\"title\">"
                    + escapeHtml(blkName) + "</td></tr>"
                    + "<tr class=\"space\"><td>&nbsp;</td></tr>"
                    + "<tr><td>");
            out.println("<table width=100% class=\"inner\">");
            out.println("<tr><th>Name</th><th>Value</th><th></th></tr>");

            int row=0;
            String page = (String)req.getAttribute("page");
            // Attributes appear in the order ArgArray.keys returns them, without the sorting
            // doView applies.
            Enumeration e = attrMap.keys();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                String value = attrMap.getString(name);
                // Print attr
                out.println("<tr class=\"row"+(row++%2)+"\">");
                // row has already been incremented, so the form names run r1, r2, and so on, and
                // the add row's form takes f with the next number.
                out.println("<form name='r"+row+"' method='POST' action='"+page+"'>");
                out.println("<td>"+escapeHtml(name)+"</td>");
                out.println("<td><input type='text' name='value' value='"+escapeHtml(value)+"'></td>");
                out.println("<td nowrap>");
                out.println("<input type='hidden' name='cmd' value='attrs'>");
                out.println("<input type='hidden' name='blk' value='"+escapeHtml(blkName)+"'>");
                out.println("<input type='hidden' name='id' value='"+id+"'>");
                out.println("<input type='hidden' name='name' value='"+escapeHtml(name)+"'>");
                out.println("<input type='submit' value='Update' name='update'>");
                // The confirmation prompt shows the attribute's name from the row's hidden name
                // field.
                out.println("<input type='submit' value='Delete' name='delete'" +
                        " onClick='return verify(this.form.elements[\"name\"].value)'>");
                out.println("</td></form></tr>");
            }
            // Print add row
            out.println("<tr class=\"row"+(row++%2)+"\">");
            out.println("<form name='f"+row+"' method='POST' action='"+page+"'>");
            out.println("<td><input type='text' name='name'></td>");
            out.println("<td><input type='text' name='value'</td>");
            out.println("<td nowrap>");
            out.println("<input type='hidden' name='cmd' value='attrs'>");
            out.println("<input type='hidden' name='blk' value='"+escapeHtml(blkName)+"'>");
            out.println("<input type='hidden' name='id' value='"+id+"'>");
            // Add Row is named update, so doAttrs stores the typed name and value through setAttr.
            out.println("<input type='submit' value='Add Row' name='update'>");
            out.println("</td></form></tr>");
            out.println("</table></td></tr></table>");

            // back button
            out.println("<form name='b' method='GET' action='"+page+"'>");
            out.println("<input type='hidden' name='blk' value='" + escapeHtml(blkName) + "'>");
            out.println("<input type='submit' name='back' value='Back'>");
            out.println("</form>");
            out.println("</body></html>");
        } catch (Exception e) {
            log.log(1, "Error viewing GenericStoreBlock " + blkName, e);
        }
    }

    /**
     * Add a new object to generic store
     *
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    private void doAdd(GenericStoreBlock gsb,
            HttpServletRequest req, HttpServletResponse resp) {
        String errMsg = null;
        String newName = "not set";
        try {
            newName = req.getParameter("newName");
            String newPid = req.getParameter("newPid");
            // A missing or non-numeric newPid throws here and is reported as an insert failure.
            long npid = Long.parseLong(newPid);
            log.info("Inserting into " + gsb.getInstanceName() + ": name="
                    + newName + ", pid=" + npid);
            // insert signals a duplicate name with a negative id instead of throwing.
            long id = gsb.insert(npid, newName);
            if (id >= 0) {
                errMsg = "Insert successful";
            } else {
                errMsg = "Insert failed, duplicate name";
            }
        } catch (Exception e) {
            errMsg = "Insert of " + newName + " failed.";
            // Only the message is logged; the table is then shown with the outcome whether or not
            // the insert worked.
            log.log(1, errMsg);
        }
        doView(errMsg, gsb, req, resp);
    }
}
